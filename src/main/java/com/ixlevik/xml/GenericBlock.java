package com.ixlevik.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An XML element with child items
 */
public class GenericBlock extends GenericItem {
	private static final long serialVersionUID = 1L;

	private final List<GenericItem> items = new ArrayList<GenericItem>();

	public GenericBlock(String name) {
		super(name, null);
	}

	private static GenericBlock errorBlock(String name) {
		GenericBlock block = new GenericBlock(name);
		block.markError();
		return block;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Add a child item; the item gets this block as parent
	 */
	public void add(GenericItem item) {
		item.setParent(this);
		items.add(item);
	}

	public List<GenericItem> getItems() {
		return items;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * The first direct child of that name, or an error item
	 */
	@Override
	public GenericItem findFirstItem(String itemName) {
		for (GenericItem item : items) {
			if (itemName.equals(item.getName())) {
				return item;
			}
		}
		return errorItem(itemName);
	}

	/**
	 * The first direct child block of that name, or an error block
	 */
	public GenericBlock findFirstBlock(String blockName) {
		for (GenericItem item : items) {
			if (item instanceof GenericBlock && blockName.equals(item.getName())) {
				return (GenericBlock) item;
			}
		}
		return errorBlock(blockName);
	}

	/**
	 * All direct child blocks of that name
	 */
	public Collection<GenericBlock> findBlocks(String blockName) {
		Collection<GenericBlock> result = new ArrayList<GenericBlock>();
		for (GenericItem item : items) {
			if (item instanceof GenericBlock && blockName.equals(item.getName())) {
				result.add((GenericBlock) item);
			}
		}
		return result;
	}

	/**
	 * All direct children of that name
	 */
	public Collection<GenericItem> findItemsByName(String itemName) {
		Collection<GenericItem> result = new ArrayList<GenericItem>();
		for (GenericItem item : items) {
			if (itemName.equals(item.getName())) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Walks the child names; an error item on a miss, this block for an empty path
	 */
	public GenericItem getItemByPath(String... path) {
		GenericItem current = this;
		for (int i = 0; i < path.length && !current.isError(); i++) {
			current = i < path.length - 1 ? ((GenericBlock) current).findFirstBlock(path[i]) : current.findFirstItem(path[i]);
		}
		return current;
	}

	/**
	 * Add a value at the path. Intermediate tags are reused when present, else created. With
	 * unique the last tag is written once (an existing one gets the value), otherwise a new
	 * element is appended each call.
	 */
	public void addPath(String value, boolean unique, String... path) {
		GenericBlock parent = pathParent(path);
		String last = path[path.length - 1];
		GenericItem existing = unique ? parent.findFirstItem(last) : null;
		if (existing != null && !existing.isError()) {
			existing.value = value;
		} else {
			parent.add(new GenericItem(last, value));
		}
	}

	/**
	 * Add a block at the path; it takes the last tag's name. Intermediate tags are reused when
	 * present, else created. With unique an existing element of that name is reused: it gets the
	 * block's attributes and children. Otherwise the block is appended.
	 */
	public void addPath(GenericBlock block, boolean unique, String... path) {
		GenericBlock parent = pathParent(path);
		String last = path[path.length - 1];
		block.setName(last);
		GenericItem existing = unique ? parent.findFirstItem(last) : null;
		if (existing == null || existing.isError()) {
			parent.add(block);
			return;
		}
		GenericBlock target = existing instanceof GenericBlock ? (GenericBlock) existing : parent.toBlock(existing);
		for (GenericItem attr : block.getAllAttributes()) {
			target.setAttribute(attr.getName(), attr.getValue());
		}
		for (GenericItem item : block.getItems()) {
			target.add(item);
		}
	}

	/**
	 * The block for all but the last tag of the path, created where missing
	 */
	private GenericBlock pathParent(String... path) {
		GenericBlock current = this;
		for (int i = 0; i < path.length - 1; i++) {
			GenericBlock next = current.findFirstBlock(path[i]);
			if (next.isError()) {
				GenericItem item = current.findFirstItem(path[i]);
				if (item.isError()) {
					next = new GenericBlock(path[i]);
					current.add(next);
				} else {
					next = current.toBlock(item);
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * Replaces a child item by a block of its name, value and attributes
	 */
	private GenericBlock toBlock(GenericItem item) {
		GenericBlock block = new GenericBlock(item.getName());
		block.value = item.getValue();
		for (GenericItem attr : item.getAllAttributes()) {
			block.setAttribute(attr.getName(), attr.getValue());
		}
		block.setParent(this);
		items.set(items.indexOf(item), block);
		return block;
	}

	/**
	 * The XML text of this block
	 */
	public String accept(ToXmlVisitor visitor) {
		return visitor.visit(this);
	}
}
