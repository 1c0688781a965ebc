package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.MultipleFound;
import com.lanrebex.NodeNotFound;
import com.lanrebex.NotFound;
import com.lanrebex.ResponseException;
import com.lanrebex.SearchException;
import com.lanrebex.UserAgent;
import com.lanrebex.UserAgentSettings;
import com.lanrebex.util.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class Form{

	/**
	 * Insertion order is kept because it fixes the order in which permutation nodes are built.
	 */
	private LinkedHashMap<PermutableComponent, Object[]> permutationTargets = new LinkedHashMap<>();
	/**
	 * One group per lower-cased radio name, created the first time that name is seen.
	 */
	private HashMap<String, RadioGroup> radioGroups = new HashMap<>();
	/**
	 * Components are held in document order. The list includes unnamed components and leaves out
	 * elements of unknown type.
	 */
	private List<Component> components;
	/**
	 * Keys are lower-cased names, and unnamed components are never entered.
	 */
	private MultiMap<String,Component> componentsByName;
	public Element element;
	private String action;
	private Document document;
	private short method;
	private UserAgentSettings settings;

	/**
	 * An object corresponding to a &lt;form&gt; element in an HTML document.  Among other characteristics, each Form object has a method and action which can be accessed and controlled via 
	 * methods associated with the Form object.
	 * @param element
	 * @param inputs
	 * @param document
	 */
	public Form(Element element, List<Element> inputs, Document document){
		this.element=element;
		this.document = document;
		// The document must be non-null here. Its user agent's settings decide whether warnings
		// about skipped elements are printed.
		settings = document.getUserAgent().settings;
		method = (this.element.getAttx("method").trim().toLowerCase().equals("post") ? HttpRequest.POST_REQUEST : HttpRequest.GET_REQUEST);
		// When the form has no action attribute, the URL the document was requested from is used
		// instead, or null if there is none.
		try{action = this.element.getAt("action");}
		catch(NodeNotFound nnf){
			if(document==null  ||  document.getRequestUrl()==null)action=null;
			else{action=document.getRequestUrl();}
		}
		// This map must exist before insertComponents runs, because every named component is
		// entered into it.
		componentsByName = new MultiMap<String,Component>();
		insertComponents(inputs);
	}

	private void insertComponents(List<Element> elements){
		// A null input list yields a form with no components.
		int size = (elements==null ? 0 : elements.size());
		components = new ArrayList<Component>(size);	
			for(int i=0; i < size; i++){
				Element element = elements.get(i);
				int index=-1;
				insertElement(element,index);
			}
	}
	private void insertElement(Element element, int index){
		// The incoming index is ignored. Each element is appended at the current size, so
		// component order follows the input list.
		index=components.size();

		String elementName = element.getName().toLowerCase();
		String name = element.getAttx("name");
		// An empty name counts as no name: the component is still submitted but cannot be looked
		// up by name. Names are lower-cased so lookups ignore case.
		if(name.equals(""))name=null;
		else name=name.toLowerCase();

		if(elementName.equals("input")){
						
			String type = element.getAttx("type");
			if(type.equals(""))type=null;
			else type=type.toLowerCase();	
			
			// A missing or empty type is treated as text. The short passed to each component is
			// its type code, matching the names listed in setFieldValue.
			if(type==null || type.equals("text")){
				TextComponent c = new TextComponent(element, (short)1);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("hidden")){
				TextComponent c = new TextComponent(element, (short)2);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("radio")){
				// Radios sharing a name share one RadioGroup. An unnamed radio gets no group and
				// is not registered by name.
				if(name != null){
					RadioGroup c = radioGroups.get(name);
					if(c==null){c = new RadioGroup(); radioGroups.put(name, c);}
					RadioComponent cc = new RadioComponent(element, c);
					components.add(index, cc);
					componentsByName.put(name, cc);
					c.add(cc);
				}else{
					RadioComponent cc = new RadioComponent(element, null);
					components.add(index, cc);
				}
			}else if(type.equals("button")){
				ButtonComponent c = new ButtonComponent(element, (short)4);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("checkbox")){
				CheckboxComponent c = new CheckboxComponent(element);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("submit")){
				TextComponent c = new TextComponent(element, (short)6);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("password")){
				TextComponent c = new TextComponent(element, (short)7);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("reset")){
				ButtonComponent c = new ButtonComponent(element, (short)8);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);		
			}else if(type.equals("file")){
				FileComponent c = new FileComponent(element);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("image")){
				ImageComponent c = new ImageComponent(element);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("color")){
				TextComponent c = new TextComponent(element, (short)13);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("date")){
				TextComponent c = new TextComponent(element, (short)14);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("datetime")){
				TextComponent c = new TextComponent(element, (short)15);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("datetime-local")){
				TextComponent c = new TextComponent(element, (short)16);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("email")){
				TextComponent c = new TextComponent(element, (short)17);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("month")){
				TextComponent c = new TextComponent(element, (short)18);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("number")){
				TextComponent c = new TextComponent(element, (short)19);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("range")){
				TextComponent c = new TextComponent(element, (short)20);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("search")){
				TextComponent c = new TextComponent(element, (short)21);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("tel")){
				TextComponent c = new TextComponent(element, (short)22);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("time")){
				TextComponent c = new TextComponent(element, (short)23);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("url")){
				TextComponent c = new TextComponent(element, (short)24);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else if(type.equals("week")){
				TextComponent c = new TextComponent(element, (short)25);
				components.add(index, c);
				if(name != null)componentsByName.put(name, c);
			}else{
				// An unrecognised input type is dropped entirely: it is never added to the
				// component list, so it is never submitted.
				if(settings.showWarnings)System.out.println("Form.insertInput; invalid input type; element: "+element);
			}
		}else if(elementName.equals("select")){
			SelectComponent cc= new SelectComponent(element);
			components.add(index, cc);
			if(name != null)componentsByName.put(name, cc);
		}else if(elementName.equals("textarea")){
			TextAreaComponent c = new TextAreaComponent(element);
			components.add(index, c);
			if(name != null)componentsByName.put(name, c);
		}else{
			if(settings.showWarnings)System.out.println("Form.insertInput; invalid form element; element: "+element);
		}
	}

	/**
	 * This is the &lt;form&gt; Element that created the Form.
	 * */
	public Element getElement(){return element;}
	/**
	 * Sets the method property of the Form. 
	 * @param method 1 for POST, 2 for GET
	 */
	public void setMethod(short method){this.method=method;}
	/**
	 * Returns the method property of the form
	 */
	public short getMethod(){return method;}
	/**
	 * Sets the action property (URL) of the Form. 
	 */
	public void setAction(String url){action=url;}
	/**
	 * Returns the action property (URL) of the Form. 
	 */
	public String getAction(){return action;}
	/**
	 * Results are in document order.
	 */
	private List<Component> getComponentsOfType(int type){
		List<Component> list = new ArrayList<Component>();
		for(Component c : components)if(c.getType()==type)list.add(c);
		return list;
	}
	// returns the radiobuttons registered under name; type is not consulted
	private List<Component> getNamedComponentsOfType(String name, int type){
		List<Component> components = componentsByName.get(name.toLowerCase());
				if(components != null){
			List<Component> l = new Vector<Component>();					
			for(int i=0; i < components.size(); i++){
				Component c = components.get(i);
				if(c.getType()==3)l.add(c);
			}
			return l;
		}
		return new Vector<Component>();
	}
	/**
	 * With exactly one component under the name, that component is returned whatever its type.
	 * With several, the first of the requested type is returned, or simply the first when type is
	 * -1. An unknown name, or several names none of which match, gives null.
	 */
	private Component getFirstNamedComponent(String name, int type){
		List<Component> components = componentsByName.get(name.toLowerCase());
		if(components != null){
			if(components.size()==1)return components.get(0);
			else if(components.size()>1){
				for(int i=0; i < components.size(); i++){
					if(components.get(i).getType()==type || type==-1)return components.get(i);
				}
				return null;
			}else{
				return null;
			}
		}else{
			return null;
		}	
	}
	
	/**
	 * Assigns value to the Component matching name (ignoring case), according to the Component's type.<br>
	 *		A checkbox is checked if value equals its value (ignoring case) and unchecked if value is null; any other value throws NotFound.<br>
	 *		Buttons, reset buttons, file and image inputs are left unchanged.
	 * @param name
	 * @param value
	 */
	public Form set(String name, String value)throws NotFound{
		List<Component> components = componentsByName.getIgnoreCase(name);
		if(components.isEmpty())throw new NotFound("Form.set; no component matches name; name: "+name);
		Component c = components.get(0);
		// The type of the first component under the name decides how the value is applied. Codes
		// not listed below, including submit (6), return the form unchanged.
		if(c.getType()==1)return setTextField(name, value);		
		else if(c.getType()==2)return setHidden(name, value);
		else if(c.getType()==3)return setRadio(name, value);
		else if(c.getType()==4)return this;//button.. do nothing
		else if(c.getType()==5){
			CheckboxComponent cc = (CheckboxComponent)c;
				// A null value unchecks the checkbox. Any other value must equal the checkbox's
				// own value, ignoring case.
				if(value==null)return setCheckBox(name, false);
			else if(cc.value.equalsIgnoreCase(value))return setCheckBox(name, true);
			else throw new NotFound("Form.set; name/value for checkbox not valid; name/value: "+name+"/"+value);
		}
		else if(c.getType()==7)return setPassword(name, value);
		else if(c.getType()==8)return this;
		else if(c.getType()==9)return this;
		else if(c.getType()==10)return this;
		else if(c.getType()==11)return setTextArea(name, value);
		else if(c.getType()==12)return setSelect(name, value);
		else return this;
		
	}
	private void setFieldValue(String name, String value, short targetType) throws NotFound{
		TextComponent fi=null;
		
		// The cast fails when the only component under this name is not a TextComponent. That
		// failure is reported as NotFound, with the expected type spelled out by the switch below.
		try{Component c = getFirstNamedComponent(name, targetType);
			fi = (TextComponent)c;
		}
		catch(ClassCastException cc){
			String type=null;
			switch(targetType){case 13 : type="Color"; break;
			case 14 : type="Date"; break;
			case 15 : type="Datetime"; break;
			case 16 : type="Datetime-local"; break;
			case 17 : type="Email"; break;
			case 18 : type="Month"; break;
			case 19 : type="Number"; break;
			case 20 : type="Range"; break;
			case 21 : type="Search"; break;
			case 22 : type="Tel"; break;
			case 23 : type="Time"; break; 
			case 24 : type="Url"; break;
			case 25 : type="Week"; break;
			case 1 : type="Text"; break;
			case 2 : type="Hidden"; break;
			case 3 : type="Radio"; break;	
			case 4 : type="Button"; break;
			case 5 : type="Checkbox"; break;
			case 6 : type="Submit"; break;
			case 7 : type="Password"; break;
			case 8 : type="Reset"; break;
			case 9 : type="File"; break;
			case 10 : type="Image"; break;
			case 11 : type="Textarea"; break;
			case 12 : type="Select"; break;
			}
			throw new NotFound("Form.setField; named component is not of expected type; name/targetType: "+name+"/"+type);
		}	
		
		// A null here means no component was found under the name, or none of the target type
		// among several.
		if(fi != null)fi.value=value;
		else throw new NotFound("Form.setField; no FieldInput matches specified name; name: "+name);
	}
	/**
	 * Assigns a value to the TextField component matching name.
	 * @throws NotFound 
	 */
	public Form setTextField(String name, String value) throws NotFound{	//throws NotFound
		setFieldValue(name, value, (short)1);	//throws NotFound
		return this;
	}
	/**
	 * Assigns a value to the Password component matching name.
	 * @throws NotFound
	 */
	public Form setPassword(String name, String value) throws NotFound{
		setFieldValue(name, value, (short)7);
		return this;
	}
	/**
	 * Assigns a value to the Hidden component matching name.
	 * @throws NotFound 
	 */
	public Form setHidden(String name, String value) throws NotFound{
		setFieldValue(name, value, (short)2);
		return this;
	}
	/**
	 * Sets state of a checkbox to true or false. 
	 * @param name
	 * @param checked
	 * @throws NotFound 
	 */
	public Form setCheckBox(String name, boolean checked) throws NotFound{
		CheckboxComponent cc = (CheckboxComponent)getFirstNamedComponent(name, 5);
		if(cc==null)throw new NotFound("Form.setCheckBox; no CheckBoxComponent matches specified name; name: "+name);
		else{
			cc.setChecked(checked);
			return this;
		}
	}
	/**
	 * Sets state of the radiobutton with the given name and value to true. 
	 * @param name
	 * @param value
	 * @throws NotFound 
	 */
	public Form setRadio(String name, String value) throws NotFound{
		List<Component> components = getNamedComponentsOfType(name, 3);
		for(int i=0; i < components.size();i++){
			RadioComponent cc = (RadioComponent)components.get(i);
			// The radio's value must equal the given value exactly, case included. Only the first
			// equal radio is checked.
			if(cc.value.equals(value)){cc.setChecked(true); 
			return this;
			}
		}
		throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/value: "+name+"/"+value);
	}
	/**
	 * Sets state of the radiobutton at index n among those with the given name to true. 
	 * @param name
	 * @param n
	 * @throws NotFound 
	 */
	public Form setRadio(String name, int n) throws NotFound{
		List<Component> components = getNamedComponentsOfType(name, 3);
		// n counts only radios under this name, in document order, and must not be negative.
		if(n<components.size()){
			RadioComponent cc = (RadioComponent)components.get(n);
			cc.setChecked(true);
				return this;
		}
		throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/index: "+name+"/"+n);
	}
	/**
	 * Sets the text of the textarea component matching name.
	 * @param name
	 * @param text
	 * @throws NotFound 
	 */
	public Form setTextArea(String name, String text) throws NotFound{
		TextAreaComponent c = (TextAreaComponent)getFirstNamedComponent(name, 11);
		if(c == null)throw new NotFound("Form.setTextarea; no TextAreaComponent found with specified name; name: "+name);
		else{
			c.setText(text);
			return this;
		}
	}
	/**
	 * Selects the OptionComponent matching value within the SelectComponent matching name. 
	 * @throws NotFound 
	*/
	public Form setSelect(String name, String value) throws NotFound{
		SelectComponent menu = (SelectComponent)getFirstNamedComponent(name, 12);
		if(menu==null)throw new NotFound("Form.setSelect; no SelectComponent tag matches name; name: "+name);
		for(int i=0; i < menu.options.length; i++){
			OptionComponent occ = menu.options[i];
				// Option values are compared exactly, case included, and the first equal option is
				// selected.
				if(occ.value.equals(value)){occ.setSelected(true);
					return this;
			}
		}
		throw new NotFound("Form.setSelect; no OptionComponent matches value; value: "+value);
	}
	/**
	 * Selects the option at index n of the select menu matching name.
	 * @param name
	 * @param n
	 * @throws NotFound 
	 * */
	public Form setSelect(String name, int n) throws NotFound{
		SelectComponent menu = (SelectComponent)getFirstNamedComponent(name, 12);
			// n is a zero-based index into the menu's options and must not be negative.
			if(menu == null || n>=menu.options.length)throw new NotFound("Form.setSelect; SelectComponent or OptionComponent not found; name/n: "+name+"/"+n);
			else{menu.options[n].setSelected(true);
			return this;
		} 
		
	}
	/**
	 * Selects the first option whose text matches optionRegEx within a select menu adjacent to text matching label.
	 * A further matching option throws MultipleFound, unless it lies in the same menu and that menu allows multiple selections.
	 * The matching is case-insensitive.
	 * @param label
	 * @param optionRegEx
	 * @return
	 * @throws MultipleFound
	 * @throws NotFound
	 */
	@SuppressWarnings("unused")
	public Form select(String label, String optionRegEx)throws NotFound, MultipleFound{	 
		boolean match=false;
		SelectComponent matchedMenu=null;
		// The (?i) prefix makes matching case-insensitive, and matches() needs the whole trimmed
		// option text to match. For example, "blue.*" matches "Blue sky", but "sky" alone does
		// not.
		Pattern p = Pattern.compile("(?i)"+optionRegEx);
		List<Component> menus = getComponentsOfType(12);
		for(Component c : menus){
			SelectComponent menu = (SelectComponent)c;
			boolean hasLabel = menu.element.hasTextAdjacent(label, Label.LEFT);	
			if(hasLabel){		
				for(OptionComponent oc : menu.options){
					String text = oc.element.innerText().trim();
					if(p.matcher(text).matches()){
						// The first match is selected at once, so a MultipleFound thrown later
						// leaves that option selected. A further match in the same menu is
						// tolerated only if that menu is multiple, and even then it is not
						// selected.
						if(match==false){oc.setSelected(true); matchedMenu=menu; match=true;}
						else if(!menu.multiple){
							throw new MultipleFound("Form.select; label/option has more than one match; label/optionRegex: "+label+"/"+optionRegEx);
						}else if(menu!=matchedMenu){
							throw new MultipleFound("Form.select; label/option has more than one match in different menus; label/optionRegex: "+label+"/"+optionRegEx);
						}
						
					}
				}
			}
		}
		if(match==false)throw new NotFound("Form.select; label/option not found; label/optionRegex: "+label+"/"+optionRegEx);
		else return this;
	}
	/**
	 * Assigns a value to the TextField, password field or textarea adjacent to text matching label.
	 * @param label
	 * @param value
	 * @throws NotFound
	 * @throws MultipleFound 
	 */
	@SuppressWarnings("unused")
	public Form fillout(String label, String value) throws NotFound, MultipleFound{
		boolean match=false;
		List<Component> list = getComponentsOfType(1);
		for(Component c : list){
			boolean hasLabel = ((TextComponent)c).element.hasTextAdjacent(label, Label.LEFT);				
			if(hasLabel){
				// A single labelled field is allowed across text fields, password fields and
				// textareas together. A second match throws, but the first field has already been
				// assigned. Only plain text fields (code 1) are searched here, not hidden fields
				// or other text-like types.
				if(match==false){((TextComponent)c).value=value; match=true;}
				else throw new MultipleFound("Form.fillout; label associated with more than one textfield; label: "+label);
			}
		}
		list = getComponentsOfType(7);
		for(Component c : list){
			boolean hasLabel = ((TextComponent)c).element.hasTextAdjacent(label, Label.LEFT);
			if(hasLabel){
				if(match==false){((TextComponent)c).value=value; match=true;}
				else throw new MultipleFound("Form.fillout; label associated with more than one textfield and/or password field; label: "+label);
			}
		}
		list = getComponentsOfType(11);
		for(Component c : list){
			boolean hasLabel = ((TextAreaComponent)c).element.hasTextAdjacent(label, Label.LEFT);
				if(hasLabel){
				if(match==false){((TextAreaComponent)c).setText(value); match=true;}
				else throw new MultipleFound("Form.fillout; label associated with more than one textfield and/or password field and/or textarea field; label: "+label);
			}
		}
		if(match==false)throw new NotFound("Form.fillout; label not associated with textfield, password field or textarea field; label: "+label);
		else return this;
	}
	/**
	* Checks the checkbox or radiobutton adjacent to text matching text.
	* @param orientation
	* @param text
	* @return
	* @throws NotFound
	* @throws MultipleFound
	 */
	public Form choose(short orientation, String text)throws NotFound, MultipleFound{
		return setChoice(orientation, text, true);
	}
	/**
	* Unchecks the checkbox or radiobutton adjacent to text matching text.
	* @param orientation
	* @param text
	* @return
	* @throws NotFound
	* @throws MultipleFound
	 */
	public Form unchoose(short orientation, String text)throws NotFound, MultipleFound{
		return setChoice(orientation, text, false);
	}
	@SuppressWarnings("unused")
	private Form setChoice(short orientation, String text, boolean setChecked) throws NotFound, MultipleFound{
		String action = (setChecked ? "choose" : "unchoose");
		boolean match=false;
		List<Component> list = getComponentsOfType(5);
		for(Component c : list){
			boolean hasLabel = ((CheckboxComponent)c).element.hasTextAdjacent(text, orientation);				
			if(hasLabel){
				// Checkboxes are searched first, then radios, under the same rule: one labelled
				// control in total. Any second match throws after the first has already been
				// changed.
				if(match==false){((CheckboxComponent)c).setChecked(setChecked); match=true;}
				else throw new MultipleFound("Form."+action+"; label associated with more than one checkbox; label: "+text);
			}
		}
		list = getComponentsOfType(3);
		for(Component c : list){
			boolean hasLabel = ((RadioComponent)c).element.hasTextAdjacent(text, orientation);
			if(hasLabel){
				if(match==false){((RadioComponent)c).setChecked(setChecked); match=true;}
				else throw new MultipleFound("Form."+action+"; label associated with more than one checkbox or radiobutton; label: "+text);
			}
		}
		if(match==false)throw new NotFound("Form."+action+"; label not associated with checkbox or radiobutton; label: "+text);
		return this;
	}
	// name/value pairs of all components except submit buttons
	private MultiMap<String,String> collectNameValuePairs(){
		MultiMap<String,String> map = new MultiMap<String,String>();	
		for(int i=0; i < components.size(); i++){
			Component c = components.get(i);
			// Submit buttons are left out, so the request carries no submit name/value pair.
			if(c.getType() != 6)c.addParams(map);
		}
		return map;
	}
	// name/value pairs of all components, including only the one submit button whose value matches valuePattern (any, if null)
	private MultiMap<String,String> collectNameValuePairsMatching(Pattern valuePattern) throws NotFound, MultipleFound{
		MultiMap<String,String> map = new MultiMap<String,String>();
		
		boolean match=false;
		for(int i=0; i < components.size(); i++){
			Component c = components.get(i);
			if(c.getType()==6){
				boolean matches=true;	
					// The pattern must match the button's whole value. Case-insensitivity comes
					// only from callers that add (?i).
					if(valuePattern != null && !valuePattern.matcher(((TextComponent)c).value).matches())matches=false;
				if(matches){
					if(match==false){
						c.addParams(map);
						match=true;
					}else{
						throw new MultipleFound("Form.getNameValuePairs(String, Pattern); more than one submit button matches regex; name/valuePattern: null/"+valuePattern);
					}
				}
			}else{
				 c.addParams(map);
			}
		}
		if(match==false)throw new NotFound("Form.getNameValuePairs(String, Pattern); submit button not found; name/valuePattern: null/"+valuePattern);
		else return map;
	}
	/**
	 * The Form submits itself, without the name/value pair of any submit button.
	 * @return
	 * @throws ResponseException
	 */
	public Document submit() throws ResponseException {
		MultiMap<String,String> map = collectNameValuePairs();
		HttpRequest r = HttpRequest.make(this.getMethod(), this.getAction(), map, null, null);
		return document.getUserAgent().send(r);	
	}
	/**
	 * Collects the name/value pairs from the form and sends an HTTP request by way of the POST or GET method as indicated by the form.  
	 * The submit button used to submit the request is the submit button at index submitButtonIndex.
	 * @param submitButtonIndex
	 * @return
	 * @throws ResponseException
	 */
	public Document submit(int submitButtonIndex) throws NotFound, ResponseException{
		UserAgent ua = document.getUserAgent();

		MultiMap<String,String> map = new MultiMap<String,String>();
		boolean match=false;
		// The index counts only submit buttons, zero-based and in document order. Every other
		// component is always added.
		int n=0;

		for(int i=0; i < components.size(); i++){
			Component c = components.get(i);
			if(c.getType()==6){
				if(n==submitButtonIndex){
					c.addParams(map);
					match=true;
				}
				n++;
			}else{
				c.addParams(map);
			}
		}
		// An index at or beyond the number of submit buttons ends up here.
		if(match==false)throw new NotFound("Form.getNameValuePairs(int); submit button not found; submitButtonIndex: "+submitButtonIndex);
		return ua.send(HttpRequest.make(getMethod(), getAction(), map, null, null));
	}
	/**
	 * Collects the name/value pairs from the form and sends an HTTP request by way of the POST or GET method as indicated by the form.  
	 * The submit button used to submit the request is the one whose value matches valuePattern (case-insensitive).
	 * @param valuePattern
	 * @return
	 * @throws ResponseException
	 */
	public Document submit(String valuePattern) throws SearchException, ResponseException{
		// A null pattern accepts any submit button, so the form must have exactly one.
		Pattern vp = valuePattern==null ? null : Pattern.compile("(?i)"+valuePattern);
		HttpRequest r = HttpRequest.make(this.getMethod(), this.getAction(), collectNameValuePairsMatching(vp), null, null);
		return document.getUserAgent().send(r);
	}
	public HttpRequest getRequest(){
		// The action is null only when the form had no action attribute and the document had no
		// request URL.
		if(getAction()==null)throw new RuntimeException("Form.getRequest; form has no action property; action: "+getAction());
		else return HttpRequest.make(getMethod(), getAction(), collectNameValuePairs(), null, null);
	}
	public HttpRequest getRequest(String regex) throws NotFound, MultipleFound{
		if(getAction()==null)throw new RuntimeException("Form.getRequest; form has no action property; action: "+getAction());
		else{
			Pattern p = (regex==null ? null : Pattern.compile("(?i)"+regex));
			return HttpRequest.make(getMethod(), getAction(), collectNameValuePairsMatching(p), null, null);
		}
	}
	/**
	 * The pattern is used as given; unlike the String overload, no (?i) is added.
	 */
	public HttpRequest getRequest(Pattern p) throws NotFound, MultipleFound{
		if(getAction()==null)throw new RuntimeException("Form.getRequest; form has no action property; action: "+getAction());
		else return HttpRequest.make(getMethod(), getAction(), collectNameValuePairsMatching(p), null, null);
	}
	private PermutableComponent findPermutationTarget(String name){
		Component c = getFirstNamedComponent(name, -1);
		// A radio button is replaced by its group, so the whole group permutes as one target. Two
		// radios with the same name therefore map to a single entry.
		if(c != null && c.getType()==3)return ((RadioComponent)c).getGroup();
		try{return (PermutableComponent)c;}
		catch(ClassCastException cc){return null;}
	}
	/**
	 * Adds the component matching name as a permutation target with the given values.
	 * For a radiobutton, its whole group becomes the target.
	 */
	public void addPermutationTarget(String name, Object[] values){
			
				PermutableComponent pc = findPermutationTarget(name);
				if(pc == null)throw new RuntimeException("Form.addPermutationTarget; no component matches name; name: "+name);
				try{	
					// Putting the same target again replaces its values but keeps its original
					// position in the map. The target's state is advanced once as soon as it is
					// added.
					permutationTargets.put(pc, values);
					pc.nextState(values);
				}
				catch(ClassCastException cc){throw new RuntimeException("Form.addPermutationTarget; named component is not permutable; name: "+name);}			
			
	}
	/**
	 * Adds the component matching name as a permutation target without values.
	 */
	public void addPermutationTarget(String name){
		addPermutationTarget(name, null);
	}
	/**
	* Clears all fields targeted for permutation.
	*/
	public void clearPermutationTargets(){
		permutationTargets.clear();
	}
	/**
	* Returns a list of HttpRequests based on permutations to the fields that were targeted for permutation by calls to <code>addPermutationTarget</code>.
	*/
	public List<HttpRequest> getRequestPermutations(){
		// With no name pattern, a NotFound or MultipleFound becomes an empty list instead of an
		// exception.
		try{return getRequestPermutations(null);}
		catch(NotFound nf){return new ArrayList<>();}
		catch(MultipleFound mf){return new ArrayList<>();}	
	}
	/**
	* Returns a list of HttpRequests based on permutations to the fields that were targeted for permutation by calls to <code>addPermutationTarget</code>.
	*/
	public List<HttpRequest> getRequestPermutations(String nameRegEx) throws NotFound, MultipleFound{
		Pattern namePattern=null;
		if(nameRegEx != null){
			namePattern = Pattern.compile("(?i)"+nameRegEx);
		}
		List<HttpRequest> list = new ArrayList<>();
		// Nodes are built in the order the targets were added, and all of them share one list.
		// Only the first node is used as the root. With no targets the result is an empty list.
		ArrayList<PermutableComponent> targets = new ArrayList<>(permutationTargets.keySet());
		ArrayList<PermutableNode> nodes = new ArrayList<>();
		for(PermutableComponent target : targets){
			Object[] permutations=permutationTargets.get(target);
			nodes.add(new PermutableNode(target, permutations, nodes, this));
		}	
		PermutableNode root = nodes.isEmpty() ? null : nodes.get(0);
		if(root != null)root.collectRequests(list, namePattern);
		return list;
	}
}
