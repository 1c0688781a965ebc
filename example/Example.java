/*
 * Opens the page named by the first argument, or an inline HTML string, and prints its title; then
 * prints the inner HTML that UserAgent.parse builds from a fragment.
 */
import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.UserAgent;

/**
 * Opens a page (the URL given, or a small HTML string), prints its title, and prints what
 * UserAgent.parse makes of a small HTML string. Run from the repository root:
 * mvn -B -q compile && java -cp target/classes example/Example.java [url]
 */
public class Example {
	public static void main(String[] args) {
		UserAgent userAgent = new UserAgent();
		try {
			Document page = args.length > 0 ? userAgent.visit(args[0])
					: userAgent.openContent("<html><head><title>Hello</title></head><body><p>Hi</p></body></html>");
			System.out.println("title: " + page.findFirst("title").getText());
		} catch (Exception e) {
			// Every failure to open or search the page lands here, so the parse below still runs.
			System.out.println("the page could not be opened: " + e);
		}
		Element parsed = UserAgent.parse("Hello <b>world</b>");
		System.out.println("parsed: " + parsed.innerHTML());
	}
}
