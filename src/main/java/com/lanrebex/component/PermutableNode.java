package com.lanrebex.component;

import com.lanrebex.HttpRequest;
import com.lanrebex.MultipleFound;
import com.lanrebex.NotFound;

import java.util.List;
import java.util.regex.Pattern;

final class PermutableNode {
	private PermutableComponent component;
	private Object[] values;
	private Form form;
	private List<PermutableNode> siblings;
	
	public PermutableNode(PermutableComponent component, Object[] values, List<PermutableNode> siblings, Form form) {
		this.component = component;
		this.values = values;
		this.siblings = siblings;
		this.form = form;
	}
	
	/**
	 * Depth first over siblings: each state of this node is combined with every state of the nodes
	 * after it, and the last node adds one request per combination. With 2 and 3 states, that
	 * gives 6 requests.
	 */
	public final void collectRequests(List<HttpRequest> list, Pattern pageFilter) throws NotFound, MultipleFound {
		int stateCount = component.count(values);
		for (int i = 0; i < stateCount; i++) {
			int index = siblings.indexOf(this);
			PermutableNode next;
			if (index >= siblings.size() - 1) {
				next = null;
			} else {
				if (index == -1) {
					throw new RuntimeException("PermutableNode.getNext; PermutableNode is not in list; index: -1");
				}
				next = siblings.get(index + 1);
			}

			if (next != null) {
				next.collectRequests(list, pageFilter);
			} else {
				// The request is built from every sibling component in its current state.
				list.add(form.getRequest(pageFilter));
			}
			
			// set this node component to the next state for the next iteration
			component.next(values);
		}
	}
}
