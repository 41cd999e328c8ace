/*
 * Wraps a dom4j Branch and forwards each child-management call to it, timing each call into
 * m_dLastOperTime. Nodes on the way in are unwrapped, through getdom4jNode, getdom4jElement or
 * stripWrapperNodes, so the dom4j tree holds raw nodes. Nodes on the way out are passed through
 * replaceWrapperNode(s) or wrapped in DefaultElement or DefaultIterator. Processing instructions,
 * comments and appended branches pass through unchanged in both directions.
 */
package com.milavik.awddom.tree;

import com.milavik.awddom.Branch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;

/**
 * <p>
 * <code>DefaultBranch</code> is the default DOM <code>Branch</code> class. A
 * <code>Branch</code> represents any kind of <code>Node</code> which contains
 * other <code>Nodes</code>.
 * </p>
 */
public class DefaultBranch extends DefaultNode implements Branch {
	/**
	 * Typed view of the wrapped branch. It can be another DefaultBranch, which getdom4jBranch
	 * unwinds.
	 */
	protected org.dom4j.Branch defBranch = null;

	/**
	 * A null branch turns every method below into a no-op that returns null, 0 or false, and
	 * m_dLastOperTime is left as it was.
	 */
	public DefaultBranch(org.dom4j.Branch branch) {
		super(branch);
		defBranch = branch;
	}

	/** impl Branch public interface */
	public Node node(int index) {
		Node answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = replaceWrapperNode(defBranch.node(index));
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	/**
	 * node is passed to dom4j without unwrapping. With no delegate this returns 0, which dom4j
	 * also uses for the first child.
	 */
	public int indexOf(Node node) {
		int answer = 0;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.indexOf(node);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public int nodeCount() {
		int answer = 0;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.nodeCount();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	/**
	 * The element found is wrapped in a fresh DefaultElement after the timer stops, so two lookups
	 * of one ID give two distinct wrappers; a null result stays null.
	 */
	public Element elementByID(String elementID) {
		Element answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.elementByID(elementID);
			m_dLastOperTime = getCalcDelta(startTime);
			if (answer != null) {
				answer = new DefaultElement(answer);
			}
		}
		return answer;
	}

	/**
	 * Returns a new ArrayList built from the replaced nodes, so adding or removing entries in it
	 * does not change the branch; setContent is the way to write changes back.
	 */
	public List content() {
		List answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.content();
			m_dLastOperTime = getCalcDelta(startTime);
			answer = new ArrayList(replaceWrapperNodes(answer));
		}
		return answer;
	}

	/**
	 * A non-null dom4j iterator is wrapped in DefaultIterator, outside the timed span.
	 */
	public Iterator nodeIterator() {
		Iterator answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.nodeIterator();
			m_dLastOperTime = getCalcDelta(startTime);
			if (answer != null) {
				answer = new DefaultIterator(answer);
			}
		}
		return answer;
	}

	/**
	 * Wrappers are stripped before the list reaches dom4j. This pairs with content(), which
	 * applies replaceWrapperNodes on the way out.
	 */
	public void setContent(List content) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.setContent(stripWrapperNodes(content));
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * branch is forwarded as given; unlike add, no unwrapping is done here.
	 */
	public void appendContent(org.dom4j.Branch branch) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.appendContent(branch);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	public void clearContent() {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.clearContent();
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Processing-instruction lists, lookups and setters go straight to dom4j without any wrapping
	 * or unwrapping.
	 */
	public List processingInstructions() {
		List answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.processingInstructions();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public List processingInstructions(String target) {
		List answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.processingInstructions(target);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public ProcessingInstruction processingInstruction(String target) {
		ProcessingInstruction answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.processingInstruction(target);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public void setProcessingInstructions(List instructions) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.setProcessingInstructions(instructions);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Each addElement overload creates the child in the dom4j tree, then returns it inside a new
	 * DefaultElement; the tree itself keeps the raw element.
	 */
	public Element addElement(String name) {
		Element answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.addElement(name);
			m_dLastOperTime = getCalcDelta(startTime);
			if (answer != null) {
				answer = new DefaultElement(answer);
			}
		}
		return answer;
	}

	public Element addElement(QName qname) {
		Element answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.addElement(qname);
			m_dLastOperTime = getCalcDelta(startTime);
			if (answer != null) {
				answer = new DefaultElement(answer);
			}
		}
		return answer;

	}

	public Element addElement(String qualifiedName, String namespaceURI) {
		Element answer = null;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.addElement(qualifiedName, namespaceURI);
			m_dLastOperTime = getCalcDelta(startTime);
			if (answer != null) {
				answer = new DefaultElement(answer);
			}
		}
		return answer;
	}

	public boolean removeProcessingInstruction(String target) {
		boolean answer = false;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.removeProcessingInstruction(target);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	/**
	 * An awddom Node is reduced to getdom4jNode before it is added, so no wrapper is inserted into
	 * the tree; any other node goes in as given.
	 */
	public void add(Node node) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			if (node instanceof com.milavik.awddom.Node) {
				defBranch.add(((com.milavik.awddom.Node) node).getdom4jNode());
			} else {
				defBranch.add(node);
			}
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Comments and processing instructions are added and removed without unwrapping.
	 */
	public void add(Comment comment) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.add(comment);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Unwraps the same way as add(Node), through getdom4jElement.
	 */
	public void add(Element element) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			if (element instanceof com.milavik.awddom.Element) {
				defBranch.add(((com.milavik.awddom.Element) element).getdom4jElement());
			} else {
				defBranch.add(element);
			}
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	public void add(ProcessingInstruction pi) {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.add(pi);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Removal unwraps the same way as add, so a wrapper and the raw node it holds select the same
	 * child.
	 */
	public boolean remove(Node node) {
		boolean answer = false;
		if (defBranch != null) {
			double startTime = getCalcTime();
			if (node instanceof com.milavik.awddom.Node) {
				answer = defBranch.remove(((com.milavik.awddom.Node) node).getdom4jNode());
			} else {
				answer = defBranch.remove(node);
			}
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public boolean remove(Comment comment) {
		boolean answer = false;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.remove(comment);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public boolean remove(Element element) {
		boolean answer = false;
		if (defBranch != null) {
			double startTime = getCalcTime();
			if (element instanceof com.milavik.awddom.Element) {
				answer = defBranch.remove(((com.milavik.awddom.Element) element).getdom4jElement());
			} else {
				answer = defBranch.remove(element);
			}
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public boolean remove(ProcessingInstruction pi) {
		boolean answer = false;
		if (defBranch != null) {
			double startTime = getCalcTime();
			answer = defBranch.remove(pi);
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public void normalize() {
		if (defBranch != null) {
			double startTime = getCalcTime();
			defBranch.normalize();
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Unwinds nested wrappers recursively: for new DefaultBranch(new DefaultBranch(raw)), the
	 * inner wrapper's call returns raw.
	 */
	public org.dom4j.Branch getdom4jBranch() {
		if (defBranch instanceof DefaultBranch) {
			return ((DefaultBranch) defBranch).getdom4jBranch();
		} else {
			return defBranch;
		}
	}

	/**
	 * null is equal only to a wrapper with no delegate. A DefaultBranch argument is reduced to its
	 * innermost dom4j branch before the delegate's equals is called.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return defBranch == null;
		}

		if (defBranch == null) {
			return false;
		}

		if (o instanceof DefaultBranch) {
			return defBranch.equals(((DefaultBranch) (o)).getdom4jBranch());
		} else {
			return defBranch.equals(o);
		}
	}
}
