/*
 * A package-private holder that pairs a category name and path with a flag marking header entries.
 */
package lorvilia.opencart.mobikul;

class CategoryData {
    String categoryName;
    String categoryPath;
    boolean isHeader;

    public CategoryData(String name, String path, boolean isHeader_) {
        this.categoryName = name;
        this.categoryPath = path;
        this.isHeader = isHeader_;
    }

}
