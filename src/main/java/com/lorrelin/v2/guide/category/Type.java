/*
 * Declares the accessors that the adapter and view holder read from filter items. It stores the
 * id, value and name that its constructor receives, and the subclasses shown fill these with their
 * parent's data.
 */
package com.lorrelin.v2.guide.category;

public abstract class Type{
    protected int id;
    protected String value;
    protected String name;
    protected String nameEn;

    public Type(int id, String value, String name) {
        this.id = id;
        this.value = value;
        this.name = name;
        this.nameEn = nameEn;
    }

    public abstract int getId();

    public abstract String getValue();

    public abstract String getName();

    /**
     * The adapter compares this value with a parent's getId to hide that parent's children.
     */
    public abstract int getParentId();

    public abstract String getParentValue();

    public abstract String getParentName();

    public abstract boolean isChecked();

    public abstract void setChecked(boolean checked);

    public abstract boolean isParent();

    public abstract boolean isExpand();

    public abstract void setExpand(boolean expand);
}
