/*
 * A filter item that keeps its own id, value, name and checked, parent and expand flags in its own
 * fields. The parent's id, value and name go to Type's constructor, and the getParent accessors
 * read them back from Type's fields.
 */
package com.lorrelin.v2.guide.category;

public class GuideType extends Type {
    private int id;
    private String value;
    private String name;
    private boolean isChecked;
    private boolean isParent;
    private boolean isExpand;

    public GuideType(int id, String value, String name, int parentId, String parentValue, String parentName, boolean isChecked, boolean isParent) {
        super(parentId, parentValue, parentName);
        this.id = id;
        this.value = value;
        this.name = name;
        this.isParent = isParent;
        this.isChecked = isChecked;
        // Items start collapsed, so the adapter hides a parent's children until setExpand(true) is
        // called and the list is rebuilt.
        this.isExpand = false;
    }

    @Override
    public int getId() { return id; }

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
        // super is needed because this class's own id field hides Type's id, which holds the
        // parent id.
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
