/*
 * A region filter item. The item's own data lives in this class, and its parent's id, value and
 * name are stored through Type's constructor and read back with super.
 */
package com.lorrelin.v2.guide.category;

public class RegionType extends Type{
    private int id;
    private String value;
    private String name;
    private boolean isChecked;
    private boolean isParent;
    private boolean isExpand;

    public RegionType(int id, String value, String name, int parentId, String parentValue, String parentName, boolean isChecked, boolean isParent) {
        super(parentId, parentValue, parentName);
        this.id = id;
        this.value = value;
        this.name = name;
        this.isParent = isParent;
        this.isChecked = isChecked;
        this.isExpand = false;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * super.id is the parentId constructor argument, not this item's id.
     */
    public int getParentId() {
        return super.id;
    }

    public String getParentValue() {
        return super.value;
    }

    public String getParentName() {
        return super.name;
    }

    public boolean isChecked() { return isChecked; }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isParent() {
        return isParent;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }
}
