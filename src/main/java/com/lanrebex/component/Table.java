/*
 * Lays a table element's rows out as a grid, so cells can be fetched by position or by the text of
 * a header cell. The constructor walks each tr and its td and th cells in order. Each cell goes
 * into the first free slot of its row, and the same element is copied into every slot its colspan
 * and rowspan cover; null marks a padded slot still empty. Header lookups go through findHeader,
 * which returns the first slot, top row first, whose whole inner text matches a case-insensitive
 * pattern. The iterator walks row elements, not the grid.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.Elements;
import com.lanrebex.NotFound;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Table implements Iterable<Element>{
	private Element element;
	/**
	 * One list per tr in document order. A spanned cell sits in every slot it covers as the same
	 * Element, and null marks a gap padded before a copied cell.
	 */
	private List<Element>[] cells;
	public Table(Element aElement) throws NotFound{
		if (!aElement.getName().equalsIgnoreCase("table"))
			throw new NotFound("Table.Table; tableElement is not a table; tableElement: "+aElement);
		element=aElement;
		List<Element> trs=element.getEach("tr").toList();
		int len=trs.size();
		// Every row list exists before any row is filled, because a rowspan writes into later rows
		// before they are reached.
		cells=new List[len];
		for (int i=0;i<len;i++)
			cells[i]=new ArrayList<Element>();
		for (int i=0;i<len;i++){
			Element tr=trs.get(i);
			List<Element> rowCells=tr.getEach("td|th").toList();
			for (int j=0;j<rowCells.size();j++){
				Element td=rowCells.get(j);
				int colSpan=1,rowSpan=1;
				String colSpanText=td.getAttx("colspan"),rowSpanText=td.getAttx("rowspan");
				// A value that doesn't parse keeps 1. Zero or negative values make the span loops
				// run no times, so in that direction they act like 1.
				if (!colSpanText.equals("")) try{colSpan=Integer.parseInt(colSpanText);}catch (Exception e){}
				if (!rowSpanText.equals("")) try{rowSpan=Integer.parseInt(rowSpanText);}catch (Exception e){}
				placeCell(i,td,colSpan,rowSpan);
			}
		}
	}
	/**
	 * Example: row 0 is <td rowspan=2>A</td><td>B</td> and row 1 is <td>C</td>. A lands at 0 and
	 * is copied to slot 0 of row 1, and B goes to 1. C finds no null in row 1 [A] and is appended,
	 * giving [A, C].
	 */
	private void placeCell(int rowIndex, Element td, int colSpan, int rowSpan) {
		List<Element> list=cells[rowIndex];
		boolean placed=false;
		int x=-1;
		for (int i=0;i<list.size();i++)
			if (list.get(i)==null){
				list.set(i, td);
				placed=true;
				x=i;
				break;
			}
		if (!placed){
			list.add(td);
			// The cell was just appended, so its last index is the end of the list.
			x=list.lastIndexOf(td);
		}
		for (int i=1;i<=colSpan-1;i++){
			int k=x+i;
			if (k>list.size()-1)
				list.add(td);
			else{
				// A slot already taken by a cell spanning down from above keeps that cell, and
				// this column is skipped.
				if (list.get(k)==null)
					list.set(k, td);
			}
		}
		int curX=x;
		for (int i=1;i<=rowSpan-1;i++){
			int spannedRowIndex=rowIndex+i;
			// Rows past the last tr are dropped, so a rowspan on the last row affects only that
			// row.
			if ( spannedRowIndex<cells.length ){
				placeSpannedCell(td,colSpan,curX,spannedRowIndex);
			}
		}
	}
	/**
	 * Copies td into colSpan slots of a later row, starting at column curX. With colSpan 0 or
	 * less, the cell is not copied down at all.
	 */
	private void placeSpannedCell(Element td, int colSpan, int curX, int spannedRowIndex) {
		List<Element> list=cells[spannedRowIndex];
		// pad with empty slots up to the spanned column
		for (int j=list.size();j<curX;j++)
			list.add(null);
		int len=list.size();
		// When the list ends exactly at curX, every copy is appended; otherwise free slots are
		// filled and taken ones are kept.
		if (len==curX)
			for (int i=0;i<colSpan;i++)
				list.add(td);
		else{
			for (int i=0;i<colSpan;i++){
				try{
					if (list.get(curX+i)==null)
						list.set(curX+i, td);
				}catch (IndexOutOfBoundsException e){
					// Once curX+i reaches the end, get throws and the copy is appended. It lands
					// at curX+i because the index rises by one each pass.
					list.add(td);
				}
			}
		}
	}
	public Element getElement(){
		return element;
	}
	
	/**
	 * Returns {column, row} of the first slot, going row by row and left to right, whose innerText
	 * the pattern matches as a whole; otherwise null. "Price" does not match "Price (USD)". A
	 * spanned header is found at its topmost, leftmost slot.
	 */
	private int[] findHeader(Pattern headerRegex){
		int[] pos=new int[2];
		for (int i=0;i<cells.length;i++){
			List<Element> list=cells[i];
			for (int j=0;j<list.size();j++){
				Element ele=list.get(j);
				if (ele==null)
					continue;
				Matcher m=headerRegex.matcher(ele.innerText());
				if (m.matches()){
					pos[0]=j;
					pos[1]=i;
					return pos;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rows too short for colIndex, or with null there, are skipped. A rowspan cell is added once
	 * for each row it covers.
	 */
	public Elements getCol(int colIndex){
		Elements elements=new Elements();
		for (List<Element> list : cells){
			Element ele;
			if (colIndex<list.size() && (ele=list.get(colIndex))!=null)
				elements.addChild(ele);
		}
		return elements;
	}
	
	public Elements getCol(String colHeaderRegex) throws NotFound{
		int[] pos;
		// The caller's text is compiled as a regex after a (?i) prefix, so characters such as '('
		// need escaping, and a bad pattern throws PatternSyntaxException. The header cell itself
		// is included in the column.
		if ((pos=findHeader(Pattern.compile("(?i)"+colHeaderRegex)))!=null){
			int colIndex=pos[0];
			Elements elements=new Elements();
			for (List<Element> list : cells){
				Element ele;
				if (colIndex<list.size() && (ele=list.get(colIndex))!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getCol; no header matches headerRegex; headerRegex: "+colHeaderRegex);
	}

	
	public Elements getColAbove(String colHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+colHeaderRegex)))!=null){
			int colIndex=pos[0],rowIndex=pos[1];
			Elements elements=new Elements();
			// Only rows above the header's row, so the header is left out.
			for (int i=0;i<rowIndex;i++){
				List<Element> list=cells[i];
				Element ele;
				if (colIndex<list.size() && (ele=list.get(colIndex))!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getColAbove; no header matches headerRegex; headerRegex: "+colHeaderRegex);
	}
	public Elements getColBelow(String colHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+colHeaderRegex)))!=null){
			int colIndex=pos[0],rowIndex=pos[1];
			Elements elements=new Elements();
			// Only rows after the header's row.
			for (int i=rowIndex+1;i<cells.length;i++){
				List<Element> list=cells[i];
				Element ele;
				if (colIndex<list.size() && (ele=list.get(colIndex))!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getColBelow; no header matches headerRegex; headerRegex: "+colHeaderRegex);
	}
	
	/**
	 * A rowIndex outside the rows throws ArrayIndexOutOfBoundsException rather than NotFound. A
	 * colspan cell appears once for each slot it fills.
	 */
	public Elements getRow(int rowIndex){
		Elements elements=new Elements();
		List<Element> list=cells[rowIndex];
		for (Element ele : list) {
			if (ele!=null)
				elements.addChild(ele);
		}
		return elements;
	}
	
	/**
	 * Returns every filled slot in the row of the first matching cell, header included.
	 */
	public Elements getRow(String rowHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+rowHeaderRegex)))!=null){
			int rowIndex=pos[1];
			Elements elements=new Elements();
			List<Element> list=cells[rowIndex];
			for (Element ele : list) {
				if (ele!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getRow; no header matches headerRegex; headerRegex: "+rowHeaderRegex);
	}
	
	/**
	 * Slots left of the header in its row. colIndex is below the row's size because the header was
	 * found there, so get stays in range.
	 */
	public Elements getRowLeftOf(String rowHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+rowHeaderRegex)))!=null){
			int colIndex=pos[0],rowIndex=pos[1];
			Elements elements=new Elements();
			List<Element> list=cells[rowIndex];
			for (int i=0;i<colIndex;i++) {
				Element ele;
				if ((ele=list.get(i))!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getRowLeftOf; no header matches headerRegex; headerRegex: "+rowHeaderRegex);
	}
	
	/**
	 * Slots to the right of the header, up to the end of its row.
	 */
	public Elements getRowRightOf(String rowHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+rowHeaderRegex)))!=null){
			int colIndex=pos[0],rowIndex=pos[1];
			Elements elements=new Elements();
			List<Element> list=cells[rowIndex];
			for (int i=colIndex+1;i<list.size();i++) {
				Element ele;
				if ((ele=list.get(i))!=null)
					elements.addChild(ele);
			}
			return elements;
		}
		throw new NotFound("Table.getRowRightOf; no header matches headerRegex; headerRegex: "+rowHeaderRegex);
	}
	
	/**
	 * The column comes from the first pattern's match and the row from the second's. For example,
	 * "Price" at column 2 and "Apple" at row 3 give cells[3].get(2). Both searches run before any
	 * check, and a missing column header is reported first.
	 */
	public Element getCell(String colHeaderRegex, String rowHeaderRegex) throws NotFound{
		int[] pos1=findHeader(Pattern.compile("(?i)"+colHeaderRegex));
		int[] pos2=findHeader(Pattern.compile("(?i)"+rowHeaderRegex));
		if (pos1!=null){
			if (pos2!=null){
				int colIndex=pos1[0],rowIndex=pos2[1];
				List<Element> list=cells[rowIndex];
				if (list.size()>colIndex && list.get(colIndex)!=null)
					return list.get(colIndex);
				throw new NotFound("Table.getCell(String, String); no element at position; colIndex/rowIndex: "+colIndex+"/"+rowIndex);
			}
			throw new NotFound("Table.getCell(String, String); no header matches rowHeaderRegex; rowHeaderRegex: "+rowHeaderRegex);
		}else{
			throw new NotFound("Table.getCell(String, String); no header matches colHeaderRegex; colHeaderRegex: "+colHeaderRegex);
		}
	}
	
	/**
	 * Once the column is found, this acts as getCell(int, int); an out-of-range rowIndex throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Element getCell( String colHeaderRegex, int rowIndex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+colHeaderRegex)))!=null){
			int colIndex=pos[0];
			List<Element> list=cells[rowIndex];
			if (list.size()>colIndex && list.get(colIndex)!=null)
				return list.get(colIndex);
			throw new NotFound("Table.getCell(String, int); no element at position; colIndex/rowIndex: "+colIndex+"/"+rowIndex);
		}
		throw new NotFound("Table.getCell(String, int); no header matches colHeaderRegex; colHeaderRegex: "+colHeaderRegex);
		
	}
	/**
	 * The row comes from the header match, the column is given directly.
	 */
	public Element getCell(int colIndex, String rowHeaderRegex) throws NotFound{
		int[] pos;
		if ((pos=findHeader(Pattern.compile("(?i)"+rowHeaderRegex)))!=null){
			int rowIndex=pos[1];
			List<Element> list=cells[rowIndex];
			if (list.size()>colIndex && list.get(colIndex)!=null)
				return list.get(colIndex);
			throw new NotFound("Table.getCell(int, String); no element at position; colIndex/rowIndex: "+colIndex+"/"+rowIndex);
		}
		throw new NotFound("Table.getCell(int, String); no header matches rowHeaderRegex; rowHeaderRegex: "+rowHeaderRegex);
	}
	/**
	 * The slot may hold a copy of a spanned cell; an empty slot, or one past the row's end, gives
	 * NotFound.
	 */
	public Element getCell(int colIndex, int rowIndex) throws NotFound{
		List<Element> list=cells[rowIndex];
		if (list.size()>colIndex && list.get(colIndex)!=null)
			return list.get(colIndex);
		throw new NotFound("Table.getCell(int, int); no element at position; colIndex/rowIndex: "+colIndex+"/"+rowIndex);
	}
	
	/**
	 * Iterates what getEach("<tr>") returns from the table element, so padding and span copies
	 * don't appear.
	 */
	@Override
	public Iterator<Element> iterator() {
		return getElement().getEach("<tr>").iterator();
	}
}
