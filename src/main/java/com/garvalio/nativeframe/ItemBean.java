/*
 * One selectable row: a title, description text and a selected flag that list rows change.
 */
package com.garvalio.nativeframe;

public class ItemBean{
    public String title;
    public String description;
    public boolean isselect;

    public ItemBean(String title, String description, boolean isselect){
        this.title = title;
        this.description = description;
        this.isselect = isselect;
    }
}
