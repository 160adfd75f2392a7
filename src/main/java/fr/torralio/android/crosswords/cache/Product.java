package fr.torralio.android.crosswords.cache;

import app.grid.ByteUtil;

import fr.torralio.android.common.LocaleUtils;
import fr.torralio.android.common.ObjectUtils;

/**
 * Product
 */
public class Product {
    public static final String currencyCode = LocaleUtils.getDeviceCurrency().getCurrencyCode();

    private String title, description, note = "";
    private String formattedPrice, sku;
    private byte level, kind;
    private int productNumber, count;
    private int index, sortOrder;
    private float price;

    public final boolean isPriceUnknown(){
        return formattedPrice == null;
    }

    public final boolean isConsumable(){
        return ByteUtil.isNegative(kind);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void setSku(String sku) {
        this.sku = sku;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final int getProductNumber() {
        return productNumber;
    }

    @Override
    public boolean equals(Object other){
        if(other == this){
            return true;
        }

        if(other != null && other instanceof Product){
            Product o = (Product) other;

            return ((productNumber == o.productNumber) &&
                   (sortOrder == o.sortOrder) &&
                   (count == o.count) &&
                   (index == o.index) &&
                   (kind == o.kind) &&
                   (level == o.level) &&
                   (price == o.price) &&
                   ObjectUtils.equal(sku, o.sku) &&
                   ObjectUtils.equal(title, o.title) &&
                   ObjectUtils.equal(description, o.description) &&
                   ObjectUtils.equal(formattedPrice, o.formattedPrice) &&
                   ObjectUtils.equal(note, o.note));
        }

        return false;
    }

    public final String getSku() { return sku; }

    public final float getPrice() {
        return price;
    }

    public final String getFormattedPrice() {
        return formattedPrice;
    }

    public final byte getKind() {
        return kind;
    }

    public final String getDescription() {
        return description;
    }

    public final int getCount() {
        return count;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    public final byte getLevel() {
        return level;
    }

    public final void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getNote() {
        return note;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    //---

    public final void setLevel(byte level){
        this.level = level;
    }

    public void setNote(String note){
        this.note = note;
    }

    public final void setPrice(float price, String formattedPrice){
        this.price = price;
        this.formattedPrice = formattedPrice;
    }
}
