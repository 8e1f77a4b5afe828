package net.dallatro.jsqlparser.base;

public interface ITraversable {
	/** Pre-order walk: the element itself, then its children in textual order. */
	void traversal(IElementVisitor visitor);

	void traversalChildren(IElementVisitor visitor);
}
