/*
 * Stores one bundle option's identifiers, its required flag, type and title, and a list of
 * MultiBundleOptionData entries, with a getter and setter for each field. The constructor sets
 * only optionId, parentId, isRequired, type and title. The fields id and qtyET_ID stay 0, and the
 * list stays null, until their setters run, so callers must set the list before iterating it.
 */
package lorvilia.opencart.mobikul;

import java.util.ArrayList;

public class BundleOptionData {
    int id;
    ArrayList<MultiBundleOptionData> multiBundleOptList;
    int optionId;
    int parentId;
    /**
     * An integer flag rather than a boolean, and nothing here checks its range.
     */
    int isRequired;
    String type;
    String title;
    /**
     * Not set by the constructor, so it reads 0 until setQtyET_ID is called.
     */
    int qtyET_ID;

    public int getQtyET_ID() {
        return qtyET_ID;
    }

    public void setQtyET_ID(int qtyET_ID) {
        this.qtyET_ID = qtyET_ID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public ArrayList<MultiBundleOptionData> getMultiBundleOptList() {
        return multiBundleOptList;
    }

    public void setMultiBundleOptList(ArrayList<MultiBundleOptionData> multiBundleOptList) {
        this.multiBundleOptList = multiBundleOptList;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(int isRequired) {
        this.isRequired = isRequired;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BundleOptionData(int optionId, int parentId, int isRequired, String type, String title) {
        this.optionId = optionId;
        this.parentId = parentId;
        this.isRequired = isRequired;
        this.type = type;
        this.title = title;
    }
}
