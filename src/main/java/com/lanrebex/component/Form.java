package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.HttpRequest;
import com.lanrebex.MultipleFound;
import com.lanrebex.NodeNotFound;
import com.lanrebex.NotFound;
import com.lanrebex.ResponseException;
import com.lanrebex.SearchException;
import com.lanrebex.UserAgentSettings;
import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
This class represents an HTML form.

Some of the methods in this class alter the state of this object and return it.  This enables method-chaining.  For example:

form.set("name", "Mr. Boddy").set("weapon", "knife").submit();

*/
public class Form{
	/**
	This field holds a reference to the form's Element.
	@hidden
	*/
	public Element element;
	/**
	This represents an HTTP method (GET or POST) for a form submission.
	<li>1: POST
	<li>2: GET
	@hidden
	*/
	private short method;
	/**
	This is the URL that the form would be submitted to via its action attribute if it were to be submitted.
	@hidden
	*/
	private String action;
	/**
	This is the form's enctype.  It is the content-type to use for the data portion of the HttpRequest on submission.
	<li>10: multipart/form-data
	<li>11: x-www-form-urlencoded
	<li>12: text/plain
	@hidden
	*/
	private short enctype;
	/**
	This is a collection of components indexed by their name by which they can be
	retrieved, resulting in a List of components sharing that common name.
	@hidden
	*/
	private MultiMap<String,FormComponent> components;
	/**
	This is a list of the components as they appear in the order in which they
	were processed.
	@hidden
	*/
	private List<FormComponent> componentList;
	
	/**
	 * Insertion order of the targets is kept, and getRequestPermutations builds its chain in this
	 * order.
	 */
	private LinkedHashMap<PermutableComponent,Object[]> permutationTargets = new LinkedHashMap<PermutableComponent,Object[]>();
	
	/**
	 * Keyed by lower-cased name. It is initialised here because the constructor's insertComponents
	 * already uses it.
	 */
	private HashMap<String,RadioGroup> radioGroups = new HashMap<String,RadioGroup>();
	
	private Document document;
	private UserAgentSettings settings;
	
	/**
	<p>
	The constructor takes the form Element and the list of elements that it contains.
	<p>
	If the action attribute is empty or is omitted, then the request url of the specified Document (without its query)
	is used as the action.
	@hidden
	*/
	public Form(Element e, List<Element> elements, Document document){
		this.element=e;
		enctype=11;	//defaults to x-www-form-urlencoded
		this.document=document;
		// settings must be read before insertComponents, which checks showWarnings.
		this.settings=document.getUserAgent().settings;
		
		//determine and set the enctype
		String encType = this.element.getAttx("enctype").trim().toLowerCase();	
		// Any enctype other than the two recognised ones, including a missing one, gives 11.
		if(encType.equals("text/plain"))		enctype=12;
		else if(encType.equals("multipart/form-data"))		enctype=10;
		else if(encType.equals("") || encType.equals("application/x-www-form-urlencoded"))		enctype=11;
		else	enctype=11;//default to x-www-form-urlencoded
		
		//***determine and set the method***
		if(this.element.getAttx("method").trim().toLowerCase().equals("post"))		method=HttpRequest.POST_REQUEST;
		else method=HttpRequest.GET_REQUEST;				//default to GET
		
		//determine and set the action, maybe using a document's requestUrl.
		try{ action=this.element.getAt("action");	}catch(NodeNotFound e1){	action=null; }
		// A missing action and an empty action both fall back to the request URL without its
		// query. Without a request URL the action keeps its null or empty value, and only null
		// makes the submit methods return null.
		if(action==null || action.equals("")){
			if(document==null || document.getRequestUrl()==null)	;
			else action=stripQuery(document.getRequestUrl());	//in the case of no value ("") or no action Attribute
		}
		// The map must exist before insertComponents, which fills it together with componentList.
		this.components=new MultiMap<String,FormComponent>();		//a map of all "form components"
		insertComponents(elements);					//inserts the components in list order into the map and the componentList list
		
	}
	
	private static String stripQuery(String s) {
		if(s!=null){
			int i;
			// Everything from the first '?' on is dropped, so "page?a=1#top" becomes "page". A
			// string without '?' is returned unchanged.
			if((i=s.indexOf("?"))!=-1) return s.substring(0,i);
			else return s;
		}else return null;
	}
	
	/**
	Insert, in order, the components that appear in the list.
	<p>
	@hidden
	*/
	private void insertComponents(List<Element> el){
		// A null element list gives a form with no components.
		int sz = el==null? 0: el.size();
		
		this.componentList=new ArrayList<FormComponent>(sz);

			for(int i=0; i<sz; i++){
				Element currEl = el.get(i);
				insertComponents(currEl, componentList);	//'componentList' will get populated as a side-effect!
			}
	}
	
	/**
	Insert the component for the element at the end of the list and, if it has a name, into the map.
	<p>
	@hidden
	*/
	private void insertComponents(Element currEl, List<FormComponent> componentList){
		// offset is the current size, so each add below appends and componentList keeps document
		// order.
		int offset = componentList.size();
		
		String currtag = currEl.getName().toLowerCase();
		
		//get the name attribute once for all conditions
		String name = currEl.getAttx("name");
		if(name.equals(""))		name=null;	//no name attribute
		else name=name.toLowerCase();

		if(currtag.equals("input")){
			String type = currEl.getAttx("type");
			if(type.equals(""))		type=null;	//no type attribute
			else type=type.toLowerCase();
			// A missing type attribute is treated as text.
			if(type==null || type.equals("text")){
				ValueInput input = new ValueInput(currEl, (short) 1);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);
			}
			else if(type.equals("hidden")){
				ValueInput input = new ValueInput(currEl, (short) 2);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);
			}
			else if(type.equals("radio")){
				// All named radio buttons with the same lower-cased name share one RadioGroup kept
				// in radioGroups.
				if(name!=null){
					RadioGroup group = radioGroups.get(name);
					if(group==null){
						group = new RadioGroup();
						radioGroups.put(name, group);
					}
					RadioComponent rb = new RadioComponent(currEl,group);
					componentList.add(offset, rb);
					components.put(name, rb);
					group.add(rb);
				}else{
					RadioComponent rb = new RadioComponent(currEl, null);	//a radiobutton with no name cannot be in a group
					componentList.add(offset, rb);
				}
			}
			else if(type.equals("button")){
				// Plain buttons use ResetInput with kind 4, the same class as reset buttons, which
				// get kind 8.
				ResetInput input = new ResetInput(currEl,(short) 4);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);
			}
			else if(type.equals("checkbox")){
				CheckboxInput cb = new CheckboxInput(currEl);
				componentList.add(offset, cb);
				if(name!=null)	components.put(name, cb);
			}
			else if(type.equals("submit")){
				ValueInput input = new ValueInput(currEl,(short) 6);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("password")){
				ValueInput input = new ValueInput(currEl,(short) 7);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("reset")){
				ResetInput input = new ResetInput(currEl,(short) 8);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("file")){
				FileInput f = new FileInput(currEl);
				componentList.add(offset, f);
				if(name!=null)	components.put(name, f);
			}
			else if(type.equals("image")){
				ButtonComponent button = new ButtonComponent(currEl);
				componentList.add(offset, button);
				if(name!=null)	components.put(name, button);
			}
			else if(type.equals("color")){
				ValueInput input = new ValueInput(currEl,(short) 13);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("date")){
				ValueInput input = new ValueInput(currEl,(short) 14);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("datetime")){
				ValueInput input = new ValueInput(currEl,(short) 15);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("datetime-local")){
				ValueInput input = new ValueInput(currEl,(short) 16);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("email")){
				ValueInput input = new ValueInput(currEl,(short) 17);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("month")){
				ValueInput input = new ValueInput(currEl,(short) 18);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("number")){
				ValueInput input = new ValueInput(currEl,(short) 19);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("range")){
				ValueInput input = new ValueInput(currEl,(short) 20);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("search")){
				ValueInput input = new ValueInput(currEl,(short) 21);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("tel")){
				ValueInput input = new ValueInput(currEl,(short) 22);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("time")){
				ValueInput input = new ValueInput(currEl,(short) 23);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);
			}
			else if(type.equals("url")){
				ValueInput input = new ValueInput(currEl,(short) 24);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			else if(type.equals("week")){
				ValueInput input = new ValueInput(currEl,(short) 25);
				componentList.add(offset, input);
				if(name!=null)	components.put(name, input);			
			}
			//it is an invalid input type, it is not added
			else if(this.settings.showWarnings) System.out.println("Form.insertInput; invalid input type; element: "+currEl);
		}else if(currtag.equals("select")){
			SelectComponent s = new SelectComponent(currEl);
			componentList.add(offset, s);
			if(name!=null)	components.put(name, s);		
		}else if(currtag.equals("textarea")){
			TextAreaComponent ta = new TextAreaComponent(currEl);
			componentList.add(offset, ta);
			if(name!=null)	components.put(name, ta);		
		}else{//invalid "form element"
			if(this.settings.showWarnings) System.out.println("Form.insertInput; invalid form element; element: "+currEl);
		}
	}
	
	/**
	Returns the HTML node representation of this Form object.
	 */
	public Element getElement(){
		return element;
	}
	
	/**
	This is the method setter for the HTTP method.
	
	The valid values are 1 (POST) and 2 (GET).
	 */
	public void setMethod(short method){
		// The value is stored as given and is not checked against 1 and 2.
		this.method=method;
	}
	
	/**
	This is the method getter for the HTTP method.
	
	The possible values are 1 (POST) and 2 (GET).
	 */
	public short getMethod(){
		return method;
	}
	
	/**
	This is the method setter for the url that this form will be submitted to.
	 */
	public void setAction(String action){
		this.action=action;
	}
	
	/**
	This is the method getter for the url that this form will be submitted to.
	 */
	public String getAction(){return action;}
	
	/**
	This is the method setter for the enctype to use for this Form when it is submitted.
	
	The valid values are 10 (multipart/form-data), 11 (x-www-form-urlencoded) and 12 (text/plain).
	 */
	public void setEnctype(short enctype){
		// The value is stored as given and is not checked against 10, 11 and 12.
		this.enctype=enctype;
	}
	
	/**
	This is the method getter for the enctype to use for this Form when it is submitted.
	
	The possible values are 11 (x-www-form-urlencoded, default), 10 (multipart/form-data) and 12 (text/plain).
	 */
	public short getEnctype(){
		return enctype;
	}
	
	/**
	The method returns the "form components" of a specified kind that are contained by this Form object,
	in the order in which they were inserted.
	*<p>
	Kinds: 1 text, 2 hidden, 3 radio, 4 button, 5 checkbox, 6 submit, 7 password, 8 reset, 9 file, 10 image,
	11 textarea, 12 select, 13-25 color, date, datetime, datetime-local, email, month, number, range, search, tel, time, url, week.
	@param type the kind of component to match.
	*/
	private List<FormComponent> getComponentsOfType(int type){
		List<FormComponent> v = new ArrayList<FormComponent>();
		// This filters componentList, so the result keeps document order.
		for(FormComponent component: componentList){
			if(component.getKind()==type)	v.add(component);
		}
		return v;
	}
	
	/**
	Returns the radio buttons having the specified name (case-insensitive). The type argument is not used.
	*/
	private List<FormComponent> getRadioButtons(String name, int type){
		List<FormComponent> v;
		// Stored names are lower-case, so the argument is lowercased here. The type argument is
		// not used.
		if((v=components.get(name.toLowerCase()))!=null){
			ArrayList<FormComponent> out = new ArrayList<FormComponent>();
			for(int i=0; i<v.size(); i++){
				FormComponent component = v.get(i);
				if (component.getKind() == 3){	//radio
					out.add(component);
				}
			}
			return out;
		}else return new ArrayList<FormComponent>();//no components have the name, so return an empty list.
	}
	
	/**
	Finds a component having the specified name (case-insensitive). If only one component has the name it is returned;
	otherwise the first one whose kind equals the specified type (or the first one if type is -1) is returned.
	Returns null if none matches.
	*/
	private FormComponent findComponent(String name, int type){
		List<FormComponent> v;
		if((v=components.get(name.toLowerCase()))!=null){
			//return the first
			if(v.size()==1)	return v.get(0);
			else if(v.size()>1){
				for(int i=0; i<v.size(); i++){
					FormComponent component = v.get(i);
					// When several components share the name, only one whose kind equals type is
					// returned, and -1 accepts the first. With a single component the kind is not
					// checked at all, so a caller that casts the result can receive a component of
					// another kind.
					if (component.getKind()==type || type==-1) return component;
				}
				return null;
			}else return null;
		}else return null;
	}
	
	/**
	Set the value of the first component that has a name attribute that matches the specified name.
	<ul>
	<li>For input fields of type text, password, hidden and for textarea, the value of the field will be set to the specified value.
	<li>For input fields of type file, the files of the input are replaced by the file with the specified path.
	<li>For input fields of type radio, the first radio button with the matching value will be checked.
	<li>For input fields of type checkbox, the checkbox is checked if its value matches, or unchecked if the value is null.
	<li>For select menus, the option with the matching value is selected.
	<li>Only the kind of the first component with the name decides how the value is applied.
	</ul>
	@param name The name that corresponds to the 'name' attribute contained within the corresponding input tag.
	@param value The value to assign to the HTML attribute, or to search for as in the case of radio and checkbox.
	@throws NotFound if not found
	*/
	public Form set(String name, String value) throws NotFound{
		List<FormComponent> v = components.getIgnoreCase(name);
		// Only the first component with the name decides which setter runs. That setter then looks
		// the name up again by kind.
		FormComponent component = v.get(0);
		if(component.getKind()==1)	return setTextField(name,value);	//text
		else if(component.getKind()==2)		return setHidden(name,value);	//hidden
		else if(component.getKind()==3)		return setRadio(name,value);	//radio
		else if(component.getKind()==4)		return this;	//button
		else if(component.getKind()==5){	//checkbox
			CheckboxInput checkbox = (CheckboxInput)component;
			// A null value unchecks the box. Otherwise the checkbox value must match ignoring
			// case, or NotFound is thrown.
			if(value==null)	return setCheckBox(name,false);//set it UNchecked
			else if(checkbox.value.equalsIgnoreCase(value))	 return setCheckBox(name,true);//set it checked (only if it has the correct value)
			else throw new NotFound("Form.set; name/value for checkbox not valid; name/value: "+name+"/"+value);//this is currently treated as an error
		}
		else if(component.getKind()==7)		return setPassword(name,value);	//password
		else if(component.getKind()==8)		return this;	//reset
		else if(component.getKind()==9){	//file
			// The component's file list is cleared and refilled in place, as in setFile. The value
			// is taken as a file path.
			List<File> f = ((FileInput)component).getFiles();
			f.clear();
			f.add(new File(value));
			return this;
		}else if(component.getKind()==10)		return this;	//image
		else if(component.getKind()==11)		return setTextArea(name,value);	//textarea
		else if (component.getKind()==12)	return setSelect(name,value);	//select
		
		// Submit buttons (kind 6) and kinds 13 to 25 reach this line and are left unchanged.
		return this;
	}
	
	/**
	This finds the ValueInput with the specified name and of the specified type and sets <br>
	its value to the "value"<br>
	@param type Specifies the type of ValueInput
	*/
	private void setField(String name, String value, short type) throws NotFound{
		ValueInput f = null;
		try{
			// The single-component case of findComponent ignores the kind, so this cast can fail.
			// That ClassCastException is turned into NotFound, naming the expected kind.
			f = (ValueInput)findComponent(name, type);
		}catch(ClassCastException e){
			String s = null;
			// This switch only builds the kind name for the message. Values outside 1 to 25 put
			// "null" in it.
			switch(type){
			case 1: s="Text";break;
			case 2: s="Hidden";break;
			case 3: s="Radio";break;
			case 4: s="Button";break;
			case 5: s="Checkbox";break;
			case 6: s="Submit";break;
			case 7: s="Password";break;
			case 8: s="Reset";break;
			case 9: s="File";break;
			case 10: s="Image";break;
			case 11: s="Textarea";break;
			case 12: s="Select";break;
			case 13: s="Color";break;
			case 14: s="Date";break;
			case 15: s="Datetime";break;
			case 16: s="Datetime-local";break;
			case 17: s="Email";break;
			case 18: s="Month";break;
			case 19: s="Number";break;
			case 20: s="Range";break;
			case 21: s="Search";break;
			case 22: s="Tel";break;
			case 23: s="Time";break;
			case 24: s="Url";break;
			case 25: s="Week";break;
			default: s=null;break;
			}
			throw new NotFound("Form.setField; named component is not of expected type; name/targetType: "+name+"/"+s);
		}
		if(f!=null)	f.value=value;
		else throw new NotFound("Form.setField; no FieldInput matches specified name; name: "+name);
	}
	
	/**
	Set the file that is selected by a file-chooser commonly generated by
	<p>
	&lt;input type="file"&gt;
	<p>
	This removes all previously set files of the component and sets the specified file as the one and only file that will be
	submitted in the request.
	 */
	public Form setFile(String name, File file) throws NotFound{
		FileInput f = null;
		try{
			// As in setField, a single same-named component of another kind fails the cast, and
			// that becomes NotFound.
			f = (FileInput)findComponent(name, 9);
		}catch(ClassCastException e){
			throw new NotFound("Form.setFile; named component is not of type FileComponent; name: "+name);
		}
		if(f!=null){
			//remove all previous files and add the one specified.
			List<File> targetFiles = f.getFiles();
			targetFiles.clear();
			targetFiles.add(file);
		}else throw new NotFound("Form.setFile; no match for specified name; name: "+name);
		return this;
	}

	/**
	Set the value of the first text-field with the given name
	@param name the 'name' attribute of the text-field to find
	@param value the value to assign to the value attribute of the text-field
	@throws NotFound if not found
	*/
	public Form setTextField(String name, String value) throws NotFound{
		setField(name, value, (short) 1);
		return this;
	}

	/**
	Set the value of the first password-field with the given name
	@param name the 'name' attribute of the password field to find
	@param value the value to assign to the value attribute of the password field
	@throws NotFound if not found
	*/
	public Form setPassword(String name, String value) throws NotFound{
		setField(name, value, (short) 7);
		return this;
	}
	
	/**
	Set the value of the first hidden field with the given name
	@param name the 'name' attribute of the hidden field to find
	@param value the value to assign to the value attribute of the hidden field
	@throws NotFound if not found
	*/
	public Form setHidden(String name, String value) throws NotFound{
		setField(name, value, (short) 2);
		return this;
	}
	
	/**
	Set the 'checked' state of the first encountered check-box button with the given name
	@param name the 'name' attribute of the button
	@param isChecked the desired 'checked' state
	@throws NotFound if there is no such matching button to find
	*/
	public Form setCheckBox(String name, boolean isChecked) throws NotFound{
		CheckboxInput c = (CheckboxInput)findComponent(name, 5);
		if(c!=null)	c.setChecked(isChecked);
		else throw new NotFound("Form.setCheckBox; no CheckBoxComponent matches specified name; name: "+name);
		return this;
	}
	
	/**
	Check the first radiobutton with the given name whose value equals the specified value.
	@param valueToFind The 'value' attribute of the specific radio widget
	@throws NotFound if not found
	 */
	public Form setRadio(String name, String valueToFind) throws NotFound{
		List<FormComponent> v = getRadioButtons(name, 3);
		for(int i=0; i<v.size(); i++){
			RadioComponent radio = (RadioComponent)(v.get(i));	//going through the list, searching for the
															//radiobutton with the specific value
			if(radio.value.equals(valueToFind)) { radio.setChecked(true); return this; }
		}
		//the desired button was not found
		throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/value: "+name+"/"+valueToFind);
	}
	
	public Form setRadio(String name, int valueNumberToFind) throws NotFound{
		List<FormComponent> v = getRadioButtons(name, 3);
		// The index counts only radio buttons with this name, in document order, and 0 is the
		// first.
		if(valueNumberToFind<v.size()){
			RadioComponent radio = (RadioComponent)(v.get(valueNumberToFind));	//the radiobutton at the specified index
			radio.setChecked(true);
			return this;
		}
		//the desired button was not found
		throw new NotFound("Form.setRadio; no matching RadioButtonComponent found; name/index: "+name+"/"+valueNumberToFind);
	}
	
	/**
	Set the value of the first text-area encountered with the given name
	@param name the 'name' attribute of the text-area
	@throws NotFound if not found
	 */
	public Form setTextArea(String name, String value) throws NotFound{
		TextAreaComponent t = (TextAreaComponent)findComponent(name,11);
		if(t!=null) t.setHtml(value);
		else throw new NotFound("Form.setTextarea; no TextAreaComponent found with specified name; name: "+name);
		return this;
	}
	
	/**
	Selects the option at the specified index of the first select menu with the specified name.
	@param n the index of the option within the menu; the first one has a 0.
	@param name The 'name' attribute of the select menu
	@exception NotFound thrown when there is no select menu with the specified name or the index is too large.
	 */
	public Form setSelect(String name, int n) throws NotFound{
		SelectComponent s = (SelectComponent)findComponent(name, 12);
		// n must be below the option count, otherwise NotFound is thrown.
		if(s!=null && n<s.options.length) s.options[n].setSelected(true);
		else throw new NotFound("Form.setSelect; SelectComponent or OptionComponent not found; name/n: "+name+"/"+n);
		return this;
	}
	
	/**
	Selects the first option having the specified value in the first select menu with the specified name.
	@param name The 'name' attribute of the select menu
	@exception NotFound thrown when there is no select menu with the specified name or no option with the specified value.
	 */
	public Form setSelect(String name, String value) throws NotFound{
		SelectComponent s = (SelectComponent)findComponent(name, 12);
		if(s!=null){
			//find the option whose value matches, set its selection
			for(int i=0; i<s.options.length; i++){
				SelectOption option = s.options[i];
				// Option values are compared exactly, including case.
				if(option.value.equals(value)){
					option.setSelected(true);
					return this;
				}
			}
			throw new NotFound("Form.setSelect; no OptionComponent matches value; value: "+value);
		}else throw new NotFound("Form.setSelect; no SelectComponent tag matches name; name: "+name);
	}
	
	/**
	Select an option of a select menu given a label adjacent to the select menu and a regex (case-insensitive) for the
	trimmed inner text of the option.
	<p>
	More than one matching option is only allowed within the same menu when that menu allows multiple selections.
 	<p>
 	@param labelRegex a String representing the label adjacent to the select menu
 	@param optionRegex a regex matched against the innerText of an option
	@throws MultipleFound if more than one option matches in a single-selection menu or in different menus.
	@throws NotFound if no match found
	*/
	public Form select(String labelRegex, String optionRegex) throws NotFound, MultipleFound{
		
		// The (?i) prefix makes the match case-insensitive. matches() requires the whole trimmed
		// option text to match, not just a part of it.
		Pattern p = Pattern.compile("(?i)"+optionRegex);
		SelectComponent previousSelectedMatch = null;
		boolean match = false;
		List<FormComponent> v = getComponentsOfType(12);
		for(FormComponent component: v){
			SelectComponent s = (SelectComponent)component;
			if(s.element.hasTextAdjacent(labelRegex, Label.LEFT)){	//if can be adjacent to
				SelectOption[] opts = s.options;
				for(SelectOption option: opts){
					String text = option.element.innerText().trim();	//the text of the option
					if(p.matcher(text).matches()){
						if(!match){	//the first match
							// Only the first matching option is ever selected. Later matches in
							// the same multiple-selection menu are tolerated but left as they are.
							option.setSelected(true);//select the first one that matches
							previousSelectedMatch = s;
							match = true;
						}
						else{
							// This throws even though the first matching option has already been
							// selected, so the form is left changed.
							if(!s.multiple)	//a further match is only allowed when the menu allows multiple selections
								throw new MultipleFound("Form.select; label/option has more than one match; label/optionRegex: "+labelRegex+"/"+optionRegex);
							//if the select component is the same as previous, then this is okay
							else if(s!=previousSelectedMatch){
								//options in two different menus matched the specified text.
								throw new MultipleFound("Form.select; label/option has more than one match in different menus; label/optionRegex: "+labelRegex+"/"+optionRegex);
							}
						}
					}
				}
			}
		}
		//there was no match
		if(!match) throw new NotFound("Form.select; label/option not found; label/optionRegex: "+labelRegex+"/"+optionRegex);
		return this;
	}
	
	
	/*
	Fillout a text field, password field or textarea whose label is adjacent to it.
	<p>
	@param labelRegex a regex pattern representing the label.
 	@param value the value to fill into the input
	@throws NotFound if the label is not adjacent to any such field.
	@throws MultipleFound more than one field was found to be adjacent to the label.
	*/
	public Form fillout(String labelRegex, String value) throws NotFound, MultipleFound{
		boolean match = false;
		// Only kind 1 text inputs are searched here, not the text-like kinds 13 to 25.
		List<FormComponent> v = getComponentsOfType(1);//get all of the text components
		for(FormComponent component: v){
			ValueInput t = (ValueInput)component;
			if(t.element.hasTextAdjacent(labelRegex, Label.LEFT)){
				// The match flag is shared by the text, password and textarea loops. A label
				// adjacent to one field of each kind therefore still counts as several matches.
				if (!match){
					// The first matching field keeps this value even if a later match throws
					// MultipleFound.
					t.value=value;
					match=true;		//if the label is adjacent to more than one text inputs, throw an exception.
				}else{
					throw new MultipleFound("Form.fillout; label associated with more than one textfield; label: "+labelRegex);
				}
			}
		}
		
		v = getComponentsOfType(7);//get all of the password components
		for(FormComponent component: v){
			ValueInput t = (ValueInput)component;
			if(t.element.hasTextAdjacent(labelRegex, Label.LEFT)){
				if (!match){
					t.value=value;
					match=true;		//if the label is adjacent to more than one field, throw an exception.
				}else{
					throw new MultipleFound("Form.fillout; label associated with more than one textfield and/or password field; label: "+labelRegex);
				}
			}
		}
		
		v = getComponentsOfType(11);//get all of the textarea components
		for(FormComponent component: v){
			TextAreaComponent ta = (TextAreaComponent)component;
			if(ta.element.hasTextAdjacent(labelRegex, Label.LEFT)){
				if (!match){
					ta.setHtml(value);
					match=true;		//if the label is adjacent to more than one field, throw an exception.
				}else{
					throw new MultipleFound("Form.fillout; label associated with more than one textfield and/or password field and/or textarea field; label: "+labelRegex);
				}
			}
		}
		// NotFound is thrown only after text fields, password fields and textareas have all been
		// checked.
		if(!match) throw new NotFound("Form.fillout; label not associated with textfield, password field or textarea field; label: "+labelRegex);
		return this;
	}
	
	/**
	Check the checkbox or radiobutton whose label is adjacent to it.
	<p>
	@param labelRegex a regex pattern representing the label.
 	@throws NotFound if the label is not adjacent to any checkbox or radiobutton.
	@throws MultipleFound if the label is adjacent to more than one.
	*/
	public Form choose(short orientation, String labelRegex) throws NotFound, MultipleFound{
		setChoice(orientation, labelRegex, true);//check the input
		return this;
	}
	
	/**
	Uncheck the checkbox or radiobutton whose label is adjacent to it.
	<p>
	@param labelRegex a regex pattern representing the label.
 	@throws NotFound if the label is not adjacent to any checkbox or radiobutton.
	@throws MultipleFound if the label is adjacent to more than one.
	*/
	public Form unchoose(short orientation, String labelRegex) throws NotFound, MultipleFound{
		setChoice(orientation, labelRegex, false);//uncheck the input
		return this;
	}
	
	private Form setChoice(short orientation, String labelRegex, boolean isChecked) throws NotFound, MultipleFound{
		String checkOrUncheck = isChecked?"choose" : "unchoose";
		boolean match = false;
		List<FormComponent> v = getComponentsOfType(5);//get all of the checkbox components
		for(FormComponent component: v){
			CheckboxInput t = (CheckboxInput)component;//safe cast
			if(t.element.hasTextAdjacent(labelRegex, orientation)){
				// As in fillout, the first matching checkbox or radio button stays changed when a
				// later match throws MultipleFound.
				if (!match){
					t.setChecked(isChecked);
					match=true;
				}else	//throw an exception because there was more than one visual match
					throw new MultipleFound("Form."+checkOrUncheck+"; label associated with more than one checkbox; label: "+labelRegex);
			}
		}
		
		v = getComponentsOfType(3);//get all of the radio components
		for(FormComponent component: v){
			RadioComponent rb = (RadioComponent)component;//safe cast
			if(rb.element.hasTextAdjacent(labelRegex, orientation)){
				if (!match){
					rb.setChecked(isChecked);
					match=true;
				}else	//throw an exception because there was more than one visual match
					throw new MultipleFound("Form."+checkOrUncheck+"; label associated with more than one checkbox or radiobutton; label: "+labelRegex);
			}
		}
		if(!match) throw new NotFound("Form."+checkOrUncheck+"; label not associated with checkbox or radiobutton; label: "+labelRegex);
		return this;
	}
	
	private void collectDataPairs(MultiMap<String,String> data, MultiMap<String,File> files){
		for(int i=0; i<componentList.size(); i++){
			FormComponent component = componentList.get(i);
			// Submit buttons contribute nothing here, so this request carries no submit name/value
			// pair.
			if(component.getKind()==6){	//submit buttons are skipped
				//nothing happens, so far as multi-map is concerned
			}else{
				// Every other component adds its own pairs in document order, using the current
				// enctype. File inputs also add their files.
				component.addParams(getEnctype(),data);
				if(component.getKind()==9)	//collect the files as a side effect
					((FileInput)component).addFiles(files);
			}
		}
	}
	
	/**
	This SUBMITS THE FORM as it currently is and returns the document that results from the submission.
	This will take the form, collect the data of all of its components except submit buttons, generate an HttpRequest object
	and use the Document's UserAgent object to send it.
	*<p>
	Returns null if the form has no action.
	@throws ResponseException if the request fails
	@see com.lanrebex.UserAgent UserAgent
	 */
	public Document submit() throws ResponseException{
		// Without an action nothing is sent and null is returned.
		if(getAction()!=null){
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			collectDataPairs(data,files);
			HttpRequest hr = HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
			return document.getUserAgent().send(hr);//send off the request.
		}else	return null;
	}
	
	/**
	
	This searches the Form to find the specified submit button<br>by its number<br>and then submits the form using that one button.<br>
	@param submitButtonNumber the number of the submit button that appears in the form. (The first one is zero)
	@throws NotFound if there is no submit button with this number
	@throws ResponseException if the request fails
	@see com.lanrebex.UserAgent UserAgent
	*/
	public Document submit(int submitButtonNumber) throws NotFound, ResponseException{
		if(getAction()!=null){
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			//collect the data pairs now
			boolean match = false;//default: no initial match
			int subCount = 0;//init sub counter
			for(int i=0; i<componentList.size(); i++){
				FormComponent component = componentList.get(i);
				if(component.getKind()==6){	//submit
					// The number counts only kind-6 submit buttons, starting at 0. Image inputs
					// and plain buttons are not counted, and a negative number never matches.
					if(subCount==submitButtonNumber){	//if the number equals the number of the desired submit button, then collect the data
						match=true; component.addParams(getEnctype(),data);
					}
					subCount++;	//increment the submit button count
				}else{
					component.addParams(getEnctype(),data);
					if(component.getKind()==9)	//collect the files as a side effect
						((FileInput)component).addFiles(files);
				}
			}
			// All data is collected before this check, but nothing is sent unless the chosen
			// button was found.
			if(match){
				HttpRequest hr = HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
				return document.getUserAgent().send(hr);//send off the request.						
			}else	throw new NotFound("Form.getDataPairs(int); submit button not found; submitButtonIndex: "+submitButtonNumber);
		}else	return null;//else if no action
	}
	
	/**
	Submit the form using the submit button whose value matches the specified regex (case-insensitive).
	If value is null, the form must contain exactly one submit button.
	@param value The regex matched against the value of the submit button
	@throws NotFound if not found
	@throws MultipleFound if more than one submit button matches
	@throws ResponseException if the request fails
	@see com.lanrebex.UserAgent UserAgent
	*/
	public Document submit(String value) throws SearchException, ResponseException{
		if(getAction()!=null){
			// A null value leaves the pattern null, which accepts any submit button. The form must
			// then have exactly one submit button, or MultipleFound is thrown.
			Pattern valuePattern = value==null? null : Pattern.compile("(?i)"+value);
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			collectMatchingDataPairs(valuePattern,data,files);
			HttpRequest hr = HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
			return document.getUserAgent().send(hr);//send off the request.						
		}else return null;//else if there is no action property for this form
	}

	private void collectMatchingDataPairs(Pattern value, MultiMap<String,String> data, MultiMap<String,File> files) throws NotFound, MultipleFound{
		boolean match = false;//default: no initial match
		for(int i=0; i<componentList.size(); i++){
			FormComponent component = componentList.get(i);
			if(component.getKind()==6){	//submit
				ValueInput sub = (ValueInput)component;
				//a null pattern accepts any submit button
				if(value==null? true : value.matcher(sub.value).matches()){
					// A second matching submit button throws MultipleFound before any request is
					// built.
					if(!match){
						component.addParams(getEnctype(),data); match=true;
					}else	throw new MultipleFound("Form.getDataPairs(String, Pattern); more than one submit button matches regex; name/valuePattern: "+null+"/"+value);
				}
			}else{
				component.addParams(getEnctype(),data);
				if(component.getKind()==9)	//collect the files as a side effect
					((FileInput)component).addFiles(files);
			}
		}
		// This runs after the whole list is walked, so NotFound also covers a form with no submit
		// button at all.
		if(!match)	throw new NotFound("Form.getDataPairs(String, Pattern); submit button not found; name/valuePattern: "+null+"/"+value);		
	}
	
	/**
	Returns the HttpRequest that would be sent if the form were submitted, without sending it.
	The request can be sent using userAgent.send(HttpRequest). Returns null if the form has no action.
	*/
	public HttpRequest getRequest(){
		if(getAction()!=null){
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			collectDataPairs(data,files);
			return HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
		}else return null;//else if no action
	}
	
	/**
	This searches for a submit button whose value matches the specified regex (case-insensitive) and returns
	the HttpRequest (which would otherwise be generated if the form were submitted).
	<p>
	If more than one button matches, MultipleFound is thrown.
	@param value The regex matched against the value of the submit button.
	 */
	public HttpRequest getRequest(String value) throws NotFound, MultipleFound{
		if (getAction()!=null){
			// As in submit(String), a null value accepts any submit button, so exactly one must
			// exist.
			Pattern valuePattern = value==null? null : Pattern.compile("(?i)"+value);
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			collectMatchingDataPairs(valuePattern,data,files);
			return HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
		}else return null;
	}
	
	/**
	This searches for a submit button whose value matches the specified pattern and returns
	the HttpRequest (which would otherwise be generated if the form were submitted).
	<p>
	If more than one button matches, MultipleFound is thrown.
	<p>
	About case-sensitivity, use Pattern.compile("(?i)"+value) for case-insensitivity, Pattern.compile(value) for case-sensitivity.
	@param value The pattern matched against the value of the submit button.
	 */
	public HttpRequest getRequest(Pattern value) throws NotFound, MultipleFound{
		if(getAction()!=null){
			MultiMap<String,String> data = new MultiMap<String,String>();
			MultiMap<String,File> files = new MultiMap<String,File>();
			collectMatchingDataPairs(value,data,files);
			return HttpRequest.make(getMethod(),getAction(),getEnctype(),data,files,null,null);
		}else return null;
	}
	
	/**
	Returns the PermutableComponent given a specifed name
	@return returns a reference to a PermutableComponent only if it successfully located a matching component, otherwise returns null.
	*/
	private PermutableComponent getPermutable(String name){
		// With several components under the name, the first one is taken, whatever its kind.
		FormComponent component = findComponent(name, -1);	   //any component with the name
		if(component==null) return null;
		// A radio button is permuted through its RadioGroup, so every radio button of the group
		// yields the same target.
		if(component.getKind() == 3){	               //a radiobutton is permuted through its RadioGroup
			return ((RadioComponent)component).getGroup();
		}else{
			try{	return (PermutableComponent)component;	}
			catch(ClassCastException e){	return null; }
		}
	}
	
	/**
	Adds the specified named component to the permutation targets of this Form, with the values to permute through.
	@param name The name of the component to place in a list of components of the Form to permute.
	*/
	public void addPermutationTarget(String name, Object[] values){
		PermutableComponent target;
		// An unmatched or non-permutable name is only reported through IOUtil.report, and no
		// exception is thrown.
		if((target=getPermutable(name))!=null)
			try{
				// Adding the same target again replaces its values but keeps its first position in
				// the LinkedHashMap.
				permutationTargets.put(target, values);	//add a reference to the component found to this object's permutationTargets
				// next is called once, right after the target is registered.
				target.next(values);
			}
			catch(ClassCastException e){ IOUtil.report("Form.addPermutationTarget; named component is not permutable; name: "+name); }
		else IOUtil.report("Form.addPermutationTarget; no component matches name; name: "+name);
	}

	public void addPermutationTarget(String name){
		// The target is registered with null as its values.
		addPermutationTarget(name, null);
	}
	
	/**
	Clears the permutation targets of this Form.
	*/
	public void clearPermutationTargets(){
		permutationTargets.clear();
	}
	
	/**
	Returns the requests for all permutations of the values of the permutation targets, using no submit button pattern.
	Returns an empty list if no submit button is found or more than one matches.
	*/
	public List<HttpRequest> getRequestPermutations(){
		// NotFound and MultipleFound are swallowed here, and both give an empty list.
		try{ return getRequestPermutations(null);	}catch(NotFound e){	return new ArrayList<HttpRequest>(); }
		catch(MultipleFound e){ return new ArrayList<HttpRequest>(); }
	}
		
	/**
	Returns the requests for all permutations of the values of the permutation targets.
	@param valuePattern a regex (case-insensitive) that matches the value of the submit button to submit the form with.

	@throws NotFound if the submitButton is not found in the form.
	@throws MultipleFound if the criterion for finding the submitButton specifies more than one button.
	*/
	public List<HttpRequest> getRequestPermutations(String valuePattern) throws NotFound, MultipleFound{
		Pattern value=valuePattern==null? null : Pattern.compile("(?i)"+valuePattern);
		
		List<HttpRequest> out = new ArrayList<HttpRequest>();
		// Keys come in the order the targets were first added, and that order fixes the order of
		// the chain.
		List<PermutableComponent> permutableComponents = new ArrayList<PermutableComponent>(permutationTargets.keySet());
		List<PermutableNode> permutableNodes = new ArrayList<PermutableNode>();
		for(PermutableComponent pc: permutableComponents){
			// Each PermutableNode receives the same list that is still being filled here.
			permutableNodes.add(new PermutableNode(pc, permutationTargets.get(pc), permutableNodes, this));
		}
		PermutableNode head;
		// With no targets the list stays empty, and no submit button is searched for, so neither
		// exception is thrown.
		if((head=permutableNodes.isEmpty()? null : permutableNodes.get(0))!=null){
			// Only the head's collect is called directly.
			head.collectRequests(out, value);
		}
		return out;
	}
}
