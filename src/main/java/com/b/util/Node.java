package com.b.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tree kept as links: each node holds its parent, its first child and its next sibling. Child
 * order is the sibling chain, so counts, indexes and lookups by index walk the chain.
 */
public abstract class Node {
	
	enum ChangeType {
		Append,
		Insert,
		Remove,
		Replace
	}
	
	private Node parent;
	private Node firstChild;
	private Node nextSibling;

	/**
	 * The parent node
	 * @return the parent node or null for the root
	 */
	public Node getParent() {
		return parent;
	}

	/**
	 * True if the node is this node or one of its direct or indirect parents.
	 * @param possibleAncestor the possible parent node
	 * @return true if the node is this node or one of its direct or indirect parents, otherwise false 
	 */
	public boolean isDescendantOf(Node possibleAncestor) {
		if (possibleAncestor == null)
			return false;
		Node ancestor = this;
		do {
			if (ancestor == possibleAncestor)
				return true;
		} while ((ancestor = ancestor.parent) != null);
		return false;
	}

	/**
	 * Returns the next node from the same parent node
	 * @return the next node from the same parent node
	 */
	public Node getNextSibling() {
		return nextSibling;
	}

	/**
	 * The number of siblings from the same parent node
	 * @return The number of siblings from the same parent node
	 */
	public int getSiblingCount() {
		if (parent != null)
			return parent.getChildCount();
		else {
			int n = 0;
			Node node = this;
			do {
				n++;
			} while ((node = node.nextSibling) != null);
			return n;
		}
	}
	
	/**
	 * Return the index of this node within its parent.
	 * @return the index of this node within its parent
	 */
	public int getIndex() {
		return (parent != null) ? parent.indexOf(this) : -1;
	}

	public Node getRoot() {
		Node root = this;
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	/**
	 * The number of direct children.
	 */
	public int getChildCount() {
		int n = 0;
		Node node = firstChild;
		while (node != null) {
			n++;
			node = node.nextSibling;
		}
		return n;
	}

	/**
	 * Return true if the node has direct children.
	 */
	public boolean hasChildren() {
		return firstChild != null;
	}

	/**
	 * The first direct children.
	 */
	public Node getFirstChild() {
		return firstChild;
	}

	/**
	 * The last direct child.
	 */
	public Node getLastChild() {
		Node node = null;
		if (firstChild != null) {
			node = firstChild;
			while (node.nextSibling != null)
				node = node.nextSibling;
		}
		return node;
	}

	/**
	 * Return the list of all direct children.
	 */
	public List<Node> getChildren() {
		List<Node> children = new ArrayList<Node>();
		Node node = firstChild;
		while (node != null) {
			children.add(node);
			node = node.nextSibling;
		}
		return children;
	}

	/**
	 * Return the direct child at the specified index.
	 * If the index is out of bounds, throws an IndexOutOfBoundsException
	 * @param n The zero-based index of the direct child
	 * @return Return the direct child at the specified index.
	 */
	public Node getChild(int n) {
		int index = n;
		Node node = firstChild;
		while (node != null) {
			if (index == 0)
				return node;
			else {
				node = node.nextSibling;
				index--;
			}
		}
		throw new IndexOutOfBoundsException("index " + n + " beyond bounds (" + getChildCount() + ")");
	}

	/**
	 * Return the index of the child.
	 * @param child the direct child node
	 * @return the index of this child or -1 if not found as a direct child.
	 */
	public int indexOf(Node child) {
		if (child.getParent() == this) {
			int index = 0;
			Node node = firstChild;
			do {
				if (child.equals(node))
					return index;
				index++;
			} while ((node = node.nextSibling) != null);
		}
		
		return -1;
	}

	/**
	 * Returns true if the specified node is a direct children of this node.
	 * @return true if the specified node is a direct children of this node otherwise false.
	 */
	public boolean contains(Node child) {
		return indexOf(child) != -1;
	}

	/**
	 * Returns an iterator over all direct children of this node.
	 * Note that new child can be added to -and existing child can be removed from- the parent node while the iterator is working.
	 * @return An iterator over all direct children of this node.
	 */
	public Iterator<Node> childIterator() {
		return new SiblingIterator(this);
	}

	/**
	 * Returns a iterator over all direct and indirect children of this node (depth-first traversal)
	 * @return An iterator over all direct and indirect children of this node (depth-first traversal)
	 */
	public Iterator<Node> depthFirstIterator() {
		return new DepthFirstIterator(this);
	}

	private void clearLinks() {
		parent = null;
		nextSibling = null;
	}
	
	/**
	 * newChild may head a sibling chain, and every node in it gets this node as parent. index is
	 * ignored for Append. Insert at i makes the new node child i. Replace and Remove throw
	 * IndexOutOfBoundsException when there is no child at index.
	 */
	protected void applyChange(ChangeType type, int index, Node newChild) {
		
		if (newChild != null && newChild.parent != null)
			throw new IllegalArgumentException("Cannot append node with parent.");
		
		Node tail = newChild; // Set newChild and all inserted siblings to the same parent
		if (tail != null) {
			tail.parent = this;
			while (tail.nextSibling != null) {
				tail = tail.nextSibling;
				assert tail.parent == null : "Should not append node with parent not nil";
				tail.parent = this;
			}
		}
		
		// The head of the list changes: index 0 for Insert, Replace or Remove, or Append to an
		// empty list.
		if ((index == 0 && type != ChangeType.Append) || (type == ChangeType.Append && firstChild == null)) {
			switch(type) {
			case Insert:
			case Append:
				tail.nextSibling = firstChild;
				break;
			case Remove:
			case Replace:
				if (firstChild != null) {
					if (newChild != null) {
						if (tail != null)
							tail.nextSibling = firstChild.nextSibling;
					} else
						newChild = firstChild.nextSibling;
					firstChild.clearLinks();
				} else
					throw new IndexOutOfBoundsException("index " + index + " beyond bounds (" + this.getChildCount() + ")");
				break;
			}
			firstChild = newChild;
		} else {
			// getChild throws for an out-of-range index. Inserting at 2 links the new node between
			// children 1 and 2.
			Node prev = (type == ChangeType.Append) ? getLastChild() : getChild(index - 1);
			Node next = (prev != null) ? prev.nextSibling : null;
			switch(type) {
			case Insert:
				tail.nextSibling = next;
				break;
			case Remove:
			case Replace:
			if (next != null) {
				if (tail != null)
					tail.nextSibling = next.nextSibling;
				else {
					prev.nextSibling = next.nextSibling;
					// Nulled so the link below does not overwrite the bypass with a null newChild.
					prev = null;
				}
				next.clearLinks();
			} else
				throw new IndexOutOfBoundsException("index " + index + " beyond bounds (" + this.getChildCount() + ")");
			}
			if (prev != null)
				prev.nextSibling = newChild;
		}
	}
	
	private static class SiblingIterator implements Iterator<Node> {
		protected Node root;
		protected Node current; // node just retrieved by next() (i.e. last called), may have been removed
		protected Node next; // next node to return, may be null
		
		private SiblingIterator(Node root) {
			this.root = root;			
			current = null;
			next = root.getFirstChild();
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Node next() {
			current = next;
			if (current == null)
				throw new NoSuchElementException("end of iterator reached");
			next = next.getNextSibling();
			return current;
		}

		@Override
		public void remove() {
			current.removeFromParent();
		}
	}
	
	/**
	 * Pre-order walk of the subtree, not including the root. For root -> A(A1), B the order is A,
	 * A1, B.
	 */
	private static class DepthFirstIterator extends SiblingIterator {
		
		private DepthFirstIterator(Node root) {
			super(root);
		}

		@Override
		public Node next() {
			current = next;
			if (current == null)
				throw new NoSuchElementException("end of iterator reached");
			if (next.getFirstChild() == null) {
				Node node = null; 
				// From a leaf, climb parents until one has a next sibling. Stopping at root keeps
				// the walk inside the subtree.
				while (next != null && next != root && (node = next.getNextSibling()) == null)
					next = next.getParent();
				next = node;
			} else
				next = next.getFirstChild();
			return current;
		}		
	}
	
	public void prependChild(Node newChild) {
		// The asserts run only with -ea. applyChange always rejects a node that already has a
		// parent.
		assert newChild != null;
		assert newChild.nextSibling == null : "Must remove sibling from newChild first";
		applyChange(ChangeType.Insert, 0, newChild);
	}
	
	/**
	 * Unlike the other add methods, a whole sibling chain may be appended at once.
	 */
	public void appendChild(Node newChild) {
		assert newChild != null;
		applyChange(ChangeType.Append, 0, newChild);
	}
	
	public void insertChild(int index, Node newChild) {
		assert newChild != null;
		assert newChild.nextSibling == null : "Must remove sibling from newChild first";
		applyChange(ChangeType.Insert, index, newChild);
	}
	
	public void replaceChild(int index, Node newChild) {
		assert newChild != null;
		assert newChild.nextSibling == null : "Must remove sibling from newChild first";
		applyChange(ChangeType.Replace, index, newChild);
	}
	
	public void removeChild(int index) {
		applyChange(ChangeType.Remove, index, null);
	}
	
	/**
	 * Remove all direct children nodes from the parent.
	 */
	public void removeAllChildren() {
		Node child = firstChild;
		while (child != null) {
			Node next = child.nextSibling;
			child.clearLinks();
			child = next;
		}
		firstChild = null;
	}
	
	/**
	 * Insert a node right after the current node. The current node must have a parent.
	 * @param newSibling New node to insert. Must not have siblings.
	 */
	public void insertAfter(Node newSibling) {
		assert newSibling != null;
		assert parent != null;
		assert newSibling.nextSibling == null : "Must remove sibling from newChild first";
		
		if (newSibling.parent != null)
			throw new IllegalArgumentException("Cannot append node with parent.");		
		
		newSibling.parent = parent;
		newSibling.nextSibling = this.nextSibling;
		this.nextSibling = newSibling;
	}
	

	/**
	 * A node without a parent is left unchanged when assertions are off. The detached node keeps
	 * its own children.
	 */
	public void removeFromParent() {
		assert parent != null;
		if (parent != null) {
			if (this != parent.firstChild) {
				Node node = null;
				node = parent.firstChild; 
				while (node != null) {
					if (node.nextSibling == this) {
						node.nextSibling = this.nextSibling;
						break;
					}
					node = node.nextSibling;
				}
			} else
				parent.firstChild = nextSibling;
			clearLinks();
		}
	}
	
	/**
	 * Relink the child Nodes in the order of the given list. An empty list leaves the current children unchanged.
	 * The Nodes' parents are unchanged. 
	 * @param children the new list of nodes
	 */
	protected void setChildren(List<Node> children) {
		Node last = null;
		for (Node child : children) {
			child.nextSibling = null;
			if (last != null)
				last.nextSibling = child;
			else
				firstChild = child;
			last = child;
		}
	}
	
	/**
	 * Collections.sort is stable, so nodes that compare equal keep their order. With fewer than
	 * two children nothing happens.
	 */
	public void sortChildren(Comparator<Node> comparator /* ASC = negative, DESC = positive, EQUAL = zero*/) {
		if (firstChild != null && firstChild.nextSibling != null) {
			List<Node> list = getChildren();
			Collections.sort(list, comparator);
			setChildren(list);
		}
	}
}
