/*
 * File-upload field whose files, added by callers to the list from getFiles, reach the request
 * through addFiles into a file map rather than through string parameters.
 */
package com.lanrebex.component;

import com.lanrebex.Element;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FileInput extends FormComponent {
	private List<File> files=new ArrayList<File>(1);
	private boolean multiple;
	public FileInput(Element element) {
		super(element, (short) 9);
		multiple = element.hasKeyword("multiple");
	}
	public final List<File> getFiles() {
		return files;
	}
	/**
	 * Files are never sent as string parameters; addFiles covers them.
	 */
	@Override
	final void addParams(short requestType, MultiMap<String, String> params) {
	}
	final void addFiles(MultiMap<String, File> params) {
		if (multiple){
			for (File file : files)
				params.put(name,file);
		}else{
			// Without the multiple keyword only the first file is sent; an empty list adds
			// nothing.
			if (files.size()>0)
				params.put(name, files.get(0));
		}
	}
}
