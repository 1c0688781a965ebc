/*
 * Wraps a parsed page with its request URL and response headers and, when the user agent's
 * settings ask for it, builds Form and Meta objects from the element tree. Controls are tied to
 * forms first by their form attribute, then by the nearest ancestor form, and, with autoFixForms,
 * by a preceding form. fillout, select, choose, unchoose and submit search the forms until one
 * accepts the label, then keep that form as activeForm so later calls stay within it. Lookups by
 * name, element or button labels scan the forms array in document order.
 */
package com.lanrebex;

import com.lanrebex.component.Form;
import com.lanrebex.component.Hyperlink;
import com.lanrebex.component.Meta;
import com.lanrebex.component.Table;
import com.lanrebex.util.MultiMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A Document instance represents the DOM within it as well the associated response headers.
 */
public class Document extends Element {

    private static String nodeName = "#document";

    private UserAgent userAgent;
    private MultiMap<String, String> headers;
    private String requestUrl;
    /**
     * Null until the first successful form call; once set, fillout, select, choose, unchoose and
     * submit all target only this form.
     */
    private Form activeForm = null;

    /**
     * Both arrays stay null when their setting is off or no element tree was given.
     */
    public Form[] forms;
    public Meta[] metas;

    Document(UserAgent userAgent, String requestUrl, MultiMap<String, String> headers, Element element, int charCount) {
        super(element, DOCUMENT_TYPE, nodeName, 1);
        this.userAgent = userAgent;
        this.requestUrl = requestUrl;
        this.headers = headers;

        if (element != null){ // some contentTypes, such as images, are not parsed
            if (userAgent.settings.parseForms){
                // formElements keeps document order, and forms[i] is built from formElements index
                // i, so the forms array keeps that order too.
                List<Element> elements = element.findEvery("(select|input|textarea)").toList();
                List<Element> formElements = element.findEach("form").toList();
                MultiMap<Element,Element> formControlElements = mapControlsToForms(formElements, elements);
                List<Element> formControls;
                forms = new Form[formElements.size()];
                for (int i = 0; i < formElements.size(); i++){
                    formControls = formControlElements.get(formElements.get(i));
                    forms[i] = new Form(formElements.get(i), formControls, this);
                }
            }
            if (userAgent.settings.parseMetaTags) {
                List<Element> elements = element.findEach("meta").toList();
                metas = new Meta[elements.size()];
                for (int i = 0; i < elements.size(); i++) {
                    metas[i] = new Meta(elements.get(i), this);
                }
            }
        }
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * A control with form="f1" goes to the form whose id is f1. If no form has that id, or the
     * control has no form attribute, it goes to its nearest ancestor form. Controls with neither
     * are collected, and only when autoFixForms is on are they handed to assignToPrecedingForm;
     * otherwise they belong to no form.
     */
    private MultiMap<Element, Element> mapControlsToForms(List<Element> formElements, List<Element> controlElements){
        List<Element> unassignedFormElements = new ArrayList<Element>();
        MultiMap<Element,Element> formToElements = new MultiMap<Element,Element>();
        for (int i = 0; i < controlElements.size(); i++){
            Element controlElement = controlElements.get(i);
            String formId;
            // An empty attribute value is treated the same as a missing form attribute.
            if (!(formId = controlElement.getAttx("form")).equals("")){ // it has a form attribute
                Element formElement;
                if ((formElement = findElementById(formElements, formId)) != null) {
                    formToElements.put(formElement, controlElement);
                }
                else { // no form with a matching id, so fall back to the nearest ancestor form
                    try {
                        formToElements.put(controlElement.findNearestAncestor("form"), controlElement);
                    } catch (NodeNotFound e) {
                        unassignedFormElements.add(controlElement);
                    }
                }
            }
            else { // look for enclosed form
                try {
                    formToElements.put(controlElement.findNearestAncestor("form"), controlElement);
                } catch (NodeNotFound e) {
                    unassignedFormElements.add(controlElement);
                }
            }
        }
        if (userAgent.settings.autoFixForms){
            for (int i = 0; i < unassignedFormElements.size(); i++){
                assignToPrecedingForm(formToElements, formElements, unassignedFormElements.get(i));
            }
        }
        return formToElements;
    }

    /**
     * Forms without an id are skipped, and the first one with a matching id wins, so duplicate ids
     * resolve to the earliest form.
     */
    private static Element findElementById(List<Element> elements, String id){
        Element element;
        String currentId;
        for (int i = 0; i < elements.size(); i++){
            element = elements.get(i);
            if (!(currentId = element.getAttx("id")).equals("")){
                if (currentId.equals(id)){
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Scans from the last form back, so the control goes to the latest form for which isAfter
     * holds; with forms A then B and a stray control after B, B gets it. If no form qualifies, the
     * control stays unassigned.
     */
    private static void assignToPrecedingForm(MultiMap<Element,Element> formToElements, List<Element> formElements, Element currentElement){
        Element currentForm;
        for (int i = formElements.size()-1; i >= 0; i--){
            currentForm = formElements.get(i);
            if (currentElement.isAfter(currentForm)){
                formToElements.put(currentForm, currentElement);
                return;
            }
        }
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    /**
     * The regex must match the whole inner text, because matches is used rather than find, and the
     * (?i) prefix makes it case-insensitive: "next" matches "Next" but not "Next page". The first
     * match in query order wins.
     */
    public Hyperlink getHyperlink(String linkRegex) throws NotFound {
        Elements elements = findEach("<a href>");
        for (Element element : elements) {
            String str = element.innerText();
            Pattern pattern = Pattern.compile("(?i)"+linkRegex);
            if (pattern.matcher(str).matches()) {
                return new Hyperlink(element, userAgent);
            }
        }
        throw new NotFound("Document.getHyperlink; no hyperlink found matching linkRegex; linkRegex: "+linkRegex);
    }

    public Table getTable(String query) throws NotFound {
        Element tableElement = findFirst(query);
        return new Table(tableElement);
    }

    public Table getTable(Element tableElement) throws NotFound {
        return new Table(tableElement);
    }

    /**
     * A NodeNotFound from the index lookup is turned into NotFound carrying the index.
     */
    public Table getTable(int index) throws NotFound {
        Elements elements = findEach("table");
        try {
            Element tableElement = elements.getElement(index);
            return new Table(tableElement);
        } catch (NodeNotFound e){
            throw new NotFound("Document.getTable; no table at specified index; index: "+index);
        }
    }

    public Form getFormByButtons(String[] buttonLabelRegexes) throws NotFound{
        return findMatchingForm(null, null, buttonLabelRegexes);
    }

    /**
     * A null regex leaves every criterion open, so the first form in the array is returned.
     */
    public Form getFormByButton(String buttonLabelRegex) throws NotFound{
        if (buttonLabelRegex == null){
            return findMatchingForm(null, null, null);
        }
        return findMatchingForm(null, null, new String[] { buttonLabelRegex });
    }

    public Form getFormByName(String nameRegex) throws NotFound{
        return findMatchingForm(nameRegex, null, null);
    }

    public Form getForm(String query) throws NotFound {
        Element formElement = findFirst(query);
        return findMatchingForm(null, formElement, null);
    }

    public Form getForm(Element formElement) throws NotFound {
        return findMatchingForm(null, formElement, null);
    }

    /**
     * A form is returned only when all three criteria hold, and a null criterion always holds. A
     * name regex never matches a form without a name attribute. The element criterion compares
     * identity, not equality.
     */
    private Form findMatchingForm(String nameRegex, Element element, String[] buttonLabelRegexes) throws NotFound{
        for (int i = 0; i < forms.length; i++){
            boolean nameMatched = false;
            boolean elementMatched = false;
            boolean buttonsMatched = false;
            Form form = forms[i];
            String formName = form.element.getAttx("name");
            int buttonLabelMatchCount = 0;
            if (nameRegex == null){ nameMatched = true; }
            else if (!formName.equals("")){
                if (Pattern.compile("(?i)"+nameRegex).matcher(formName).matches()){
                    nameMatched = true;
                }
            }
            if (element == null){ elementMatched = true; }
            else if (form.element == element){ elementMatched = true; }
            if (buttonLabelRegexes == null){ buttonsMatched = true; }
            else {
                // Buttons are input elements whose type matches submit, button or reset in any
                // case; each button's label is its value attribute.
                List<Element> buttons = form.element.findByAttribute("input", "type", "(?i)(submit|button|reset)").toList();
                String buttonLabel;
                Element currentButton;
                for (int j = 0; j < buttonLabelRegexes.length; j++){
                    for (int k = 0; k < buttons.size(); k++){
                        currentButton = buttons.get(k);
                        buttonLabel = currentButton.getAttx("value");
                        if (Pattern.compile("(?i)"+buttonLabelRegexes[j]).matcher(buttonLabel).matches()){
                            buttonLabelMatchCount++;
                            break; // each regex counts once, however many buttons it matches
                        }
                    }
                }
                // Every regex must match at least one button: regexes {"Save","Cancel"} against
                // buttons Save and Delete count 1 of 2 and reject the form.
                if (buttonLabelMatchCount == buttonLabelRegexes.length){
                    buttonsMatched = true;
                }
            }
            if ((nameMatched == true) && (elementMatched == true) && (buttonsMatched == true)){
                return form;
            }
        }
        throw new NotFound("Document.getForm; no matching Form found; nameRx/element/buttonLabelRxs: "+nameRegex+"/"+element+"/"+joinStrings(buttonLabelRegexes, ","));
    }

    /**
     * Used only to build the NotFound message; a null array prints as "null".
     */
    private static String joinStrings(String[] tokens, String joiner){
        if (tokens != null){
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tokens.length; i++){
                sb.append(tokens[i]);
                if ((joiner != null) && (i < tokens.length-1)){
                    sb.append(joiner);
                }
            }
            return sb.toString();
        }
        return "null";
    }

    /**
     * Follows the first redirecting meta in document order and returns true. When executeNoscript
     * is off, a meta that has a noscript ancestor is passed over and the scan goes on. Returns
     * false when no meta is followed.
     */
    public boolean followMetaRedirect(int redirectPeriod) throws ResponseException {
        for (int i = 0; i < metas.length; i++){
            Meta meta = metas[i];
            if (meta.redirects()){
                if (userAgent.settings.executeNoscript){
                    meta.follow(redirectPeriod);
                    return true;
                } else {
                    // a redirect inside a noscript element is skipped
                    try {
                        // Finding an ancestor means this meta is skipped; only NodeNotFound,
                        // meaning there is none, leads to following it.
                        meta.getElement().findNearestAncestor("noscript");
                    } catch (NodeNotFound e){
                        meta.follow(redirectPeriod);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public MultiMap<String, String> getHeaders(String name) {
        return headers;
    }

    public String headersToString() {
        return headers.toString();
    }

    public Form getActiveForm() {
        return activeForm;
    }

    /**
     * Without an active form, the forms are tried in order and the first one that accepts the
     * label becomes active. NotFound from one form just moves on to the next, while MultipleFound
     * stops the search at once. With an active form, only that form is tried, so a label that
     * exists only in another form gives NotFound.
     */
    public Document fillout(String labelRegex, String value) throws NotFound, MultipleFound {
        boolean formFound = false;
        String notFoundScope;
        if (activeForm == null) {
            notFoundScope = "any form";
            for (Form form : forms) {
                try {
                    form.fillout(labelRegex, value);
                    formFound = true;
                    activeForm = form;
                    break;
                } catch (NotFound e) {
                    continue;
                } catch (MultipleFound e) {
                    throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: "+ labelRegex);
                }
            }
        } else {
            notFoundScope = "same form";
            try {
                activeForm.fillout(labelRegex, value);
                formFound = true;
            } catch (NotFound e) {
            } catch (MultipleFound e) {
                throw new MultipleFound("Document.fillout; multiple matching labels found within same form; label: "+ labelRegex);
            }
        }
        if (formFound == false) {
            throw new NotFound("Document.fillout; no matching label found within "+notFoundScope+"; label: "+labelRegex);
        }
        return this;
    }

    /**
     * Uses the same search order and activeForm rule as fillout, passing the option regex through
     * to the form.
     */
    public Document select(String labelRegex, String optionRegex) throws NotFound, MultipleFound {
        boolean formFound = false;
        String notFoundScope;
        if (this.activeForm == null){
            notFoundScope = "any forms";
            for (Form form : forms){
                try {
                    form.select(labelRegex, optionRegex);
                    formFound = true;
                    activeForm = form;
                    break;
                }
                catch (NotFound e){
                    continue;
                }
                catch (MultipleFound e){
                    throw new MultipleFound("Document.select; multiple matching labels found within same form; label: "+labelRegex);
                }
            }
        }
        else {
            notFoundScope = "same form";
            try {
                activeForm.select(labelRegex, optionRegex);
                formFound = true;
            }
            catch (NotFound e){
            }
            catch (MultipleFound e){
                throw new MultipleFound("Document.select; multiple matching labels found within same form; label: "+labelRegex);
            }
        }
        if (formFound == false){
            throw new NotFound("Document.select; no matching label found within "+notFoundScope+"; label: "+labelRegex);
        }
        return this;
    }

    public Document choose(short orientation, String labelRegex) throws NotFound, MultipleFound {
        chooseOrUnchoose(orientation, labelRegex, true);
        return this;
    }

    public Document unchoose(short orientation, String labelRegex) throws NotFound, MultipleFound {
        chooseOrUnchoose(orientation, labelRegex, false);
        return this;
    }

    /**
     * Uses the same search and activeForm rule as fillout; chooseMode picks between Form.choose
     * and Form.unchoose, and fnName only labels the messages.
     */
    private Document chooseOrUnchoose(short orientation, String labelRegex, boolean chooseMode) throws NotFound, MultipleFound {
        String fnName = ((chooseMode == true) ? "choose" : "unchoose");
        boolean formFound = false;
        String notFoundScope;
        if (activeForm == null){
            notFoundScope = "any forms";
            for (Form form : forms){
                try {
                    if (chooseMode == true){
                        form.choose(orientation, labelRegex);
                    }
                    else {
                        form.unchoose(orientation, labelRegex);
                    }
                    formFound = true;
                    activeForm = form;
                    break;
                }
                catch (NotFound e){
                    continue;
                }
                catch (MultipleFound e){
                    throw new MultipleFound("Document."+fnName+"; multiple matching labels found within same form; label: "+labelRegex);
                }
            }
        }
        else {
            notFoundScope = "same form";
            try {
                if (chooseMode == true){
                    activeForm.choose(orientation, labelRegex);
                }
                else {
                    activeForm.unchoose(orientation, labelRegex);
                }
                formFound = true;
            }
            catch (NotFound e){

            }
            catch (MultipleFound e){
                throw new MultipleFound("Document."+fnName+"; multiple matching labels found within same form; label: "+labelRegex);
            }
        }
        if (formFound == false){
            throw new NotFound("Document."+fnName+"; no matching label found within "+notFoundScope+"; label: "+labelRegex);
        }
        return this;
    }

    public Document submit() throws SearchException, ResponseException {
        return submit(null);
    }

    /**
     * Without an active form, the first form whose submit does not throw NotFound becomes active
     * on this document and supplies the returned Document. With an active form, that form's submit
     * is called directly and its exceptions pass through unchanged.
     */
    public Document submit(String buttonLabelRegex) throws SearchException, ResponseException {
        if (activeForm == null) {
            for (Form form : forms) {
                try {
                    Document document = form.submit(buttonLabelRegex);
                    activeForm = form;
                    return document;
                } catch (NotFound e) {
                    continue;
                } catch (MultipleFound e) {
                    throw new MultipleFound("Document.submit; multiple matching buttonLabels found within same form; labelLabelRegex: " + buttonLabelRegex);
                }
            }
            throw new NotFound("Document.submit; no matching submit button found within any form; buttonLabelRegex: " + buttonLabelRegex);
        }
        return activeForm.submit(buttonLabelRegex);
    }
}
