/*
 * A language filter item. Its own id, value, name and flags are stored here, and the parent's id,
 * value and name are handed to Type's constructor. The getParent methods then return them from
 * Type's fields.
 */
package com.lorrelin.v2.guide.category;

public class LanguageType extends Type {
    private int id;
    private String value;
    private String name;
    private boolean isChecked;
    private boolean isParent;
    private boolean isExpand;

    public LanguageType(int id, String value, String name, int parentId, String parentValue, String parentName, boolean isChecked, boolean isParent) {
        super(parentId, parentValue, parentName);
        this.id = id;
        this.value = value;
        this.name = name;
        this.isParent = isParent;
        this.isChecked = isChecked;
        // isExpand starts false, so a parent built here begins collapsed and its children stay out
        // of the adapter's display list.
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
        // The plain name id would mean this class's field, so super.id is used to reach the parent
        // id.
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
    public boolean isExpand() { return isExpand; }

    @Override
    public void setExpand(boolean expand) {
        isExpand = expand;
    }
}
