/*
 * A sort-order filter item. The fields declared here hold the item's own data. The parent's id,
 * value and name are passed up to Type and read back through super in the getParent methods.
 */
package com.lorrelin.v2.guide.category;

public class OrderType extends Type {
    private int id;
    private String value;
    private String name;
    private boolean isChecked;
    private boolean isParent;
    private boolean isExpand;

    public OrderType(int id, String value, String name, int parentId, String parentValue, String parentName, boolean isChecked, boolean isParent) {
        super(parentId, parentValue, parentName);
        this.id = id;
        this.value = value;
        this.name = name;
        this.isParent = isParent;
        this.isChecked = isChecked;
        // Every new item is collapsed, so its children stay hidden in the adapter until
        // setExpand(true) is followed by a rebuilt list.
        this.isExpand = false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getParentId() {
        // Type's id field, hidden here by the subclass field of the same name, carries the parent
        // id given to the constructor.
        return super.id;
    }

    @Override
    public String getParentValue() {
        return super.value;
    }

    @Override
    public String getParentName() {
        return super.name;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public boolean isParent() {
        return isParent;
    }

    @Override
    public boolean isExpand() {
        return isExpand;
    }

    @Override
    public void setExpand(boolean expand) {
        isExpand = expand;
    }
}
