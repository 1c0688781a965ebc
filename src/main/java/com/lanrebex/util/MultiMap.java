package com.lanrebex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/*
 * an ordered linked hash map : uses arraylist of generics to store multiple-values
 * - used for HTTP / URL query parameters
 * - insertion order is kept
 */
public class MultiMap<K, V> implements Serializable {

	private LinkedHashMap<K, List<V>> map;
	
	public MultiMap(){
		map = new LinkedHashMap<K, List<V>>();
	}
	
	public void clear(){
		map.clear();
	}
	
	/*
	 * adds another set of key=>values where the values are already in a List<T> format
	 * - essentually appending contents of v onto the current list for K
	 */
	public void putAll(K k, List<V> v){
		if(v != null){

			//key already exists in the map
			if(map.containsKey(k)){
				map.get(k).addAll(v);
			}
			else{
				// The caller's list is stored as is. Later puts to k append to that same list.
				map.put(k, v);
			}
		}
	}
	
	public void sort(K k){
		List<V> values = this.get(k);
		
		//sort the values of the given key
		if(values != null)
			Collections.sort((List) values);
	}
	
	public void put(K k, V v){
		
		//when the key has been previously used
		if(map.containsKey(k)){
			List<V> al = map.get(k);
			al.add(v);
		}
		
		//keeps the elements added in order - even if elements are added by
		//arbitrary key names
		else{
			ArrayList<V> arr = new ArrayList<V>();
			arr.add(v);
			map.put(k, arr);
		}
	}
	/*
	 * like a map
	 * returns a list of all values mapped to the key
	 */
	public List<V> get(K k){
		// Returns the stored list itself, so changes to it change the map. Returns null for an
		// unknown key.
		return map.get(k);
	}
	
	/*
	 * gets only the first occurance of the given key
	 */
	public V getFirst(K k){
		List<V> list = map.get(k);
		return list == null ? null : list.get(0) ;
	}
	
	/*
	 * gets only the last occurance of the given key
	 */
	public Object getLast(K k){
		List<V> list = map.get(k);
		return list == null ? null : list.get(list.size()-1) ;
	}
	
	public List<V> values(){
		// Flat copy of all values, in key insertion order and then value order.
		List<V> arr = new ArrayList<V>();
		
		for(List<V> al : map.values())
			arr.addAll(al);
		
		return arr;
	}
	
	public Set<K> keySet(){ return map.keySet(); }
	
	/*
	 * cehcks if key exists in a normal case-sensitive way
	 */
	public boolean containsKey(K k){ return map.containsKey(k); }
	
	/*
	 * removes the key and returns the list of its values
	 */
	public List<V> remove(K k){ return map.remove(k); }
	
	/*
	 * gets an arraylist of all mappings for keys that equal strings after toString()
	 * on both elements compare case-insensitive. any relevant KVP found
	 * get added to the return ArrayList
	 */
	public List<V> getIgnoreCase(K k){
		List<V> ret = new ArrayList<V>();
		for(Object o : map.keySet()){
			// Keys are compared through toString. A null k, or a null key in the map, throws
			// NullPointerException. Matches come back in key insertion order.
			if(k.toString().equalsIgnoreCase( o.toString() ))
				ret.addAll( map.get(o) );
		}
		
		return ret;
	}
	
	public int size(){
		return map.size();
	}

	/*
	 * removes any key(s) that can equate to keys passed in ignoring case. strings
	 * are compared via toString();
	 */
	public void removeAllIgnoreCase(K k){
		Iterator<K> it = map.keySet().iterator();
		// Removing through the iterator avoids a ConcurrentModificationException while iterating.
		while(it.hasNext()){
			if(k.toString().equalsIgnoreCase( it.next().toString() ))
				it.remove();
		}
	}
	
	public String toString(String separatorString, String lineSeparator,
			boolean appendTrailingEol, String strNullString){
		StringBuffer sb = new StringBuffer();
		
		//iterate though all keys and print values
		ArrayList<K> keys = new ArrayList<K>( keySet() );
		
		for(int i = 0; i < keys.size(); i++){
			K key = keys.get(i);
			List<V> values = map.get(key);
			for(int j = 0; j < values.size(); j++){
				V v = values.get(j);
				String val = v != null ? v.toString() : strNullString;
				// The separator goes before every pair except the first. For {a:[1,2], b:[3]},
				// toString() gives "a:1\na:2\nb:3".
				if(!(i == 0 && j == 0))
					sb.append(lineSeparator);
				
				sb.append(key + separatorString + val);
			}
		}
		
		//append eol for lines like this "xyx\n"
		if(appendTrailingEol)
			sb.append(lineSeparator);
		
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return this.toString(":", "\n", false, "null");
	}


}
