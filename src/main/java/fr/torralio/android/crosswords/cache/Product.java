/*
 * Mutable record for one catalog item: its number, name, author, url, note, size, grid count,
 * version, kind, ad type and price. The price is unknown until setPrice supplies a formatted
 * string. equals compares every field.
 */
package fr.torralio.android.crosswords.cache;

import app.grid.ByteUtil;

import fr.torralio.android.common.LocaleUtils;
import fr.torralio.android.common.ObjectUtils;

/**
 * Product
 */
public class Product {
    /**
     * Evaluated once when the class loads, from the device currency, and shared by all products.
     */
    public static final String currencyCode = LocaleUtils.getDeviceCurrency().getCurrencyCode();

    /**
     * note starts as "", while author and url start null. equals treats null and "" as different.
     */
    private String author, url, note = "";
    private String formattedPrice, name;
    private byte adType, kind;
    private int productNumber, version;
    private int size, gridCount;
    private float price;

    public final boolean isPriceUnknown(){
        // Depends only on formattedPrice, so setPrice(0, "Free") counts as a known price.
        return formattedPrice == null;
    }

    public final boolean isConsumable(){
        // Decided entirely by ByteUtil.isNegative on the kind byte.
        return ByteUtil.isNegative(kind);
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getAuthor() {
        return author;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setUrl(String url) {
        this.url = url;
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

            // Prices are compared with ==, so a NaN price never equals another product's NaN.
            return ((productNumber == o.productNumber) &&
                   (gridCount == o.gridCount) &&
                   (version == o.version) &&
                   (size == o.size) &&
                   (kind == o.kind) &&
                   (adType == o.adType) &&
                   (price == o.price) &&
                   ObjectUtils.equal(name, o.name) &&
                   ObjectUtils.equal(author, o.author) &&
                   ObjectUtils.equal(url, o.url) &&
                   ObjectUtils.equal(formattedPrice, o.formattedPrice) &&
                   ObjectUtils.equal(note, o.note));
        }

        return false;
    }

    public final String getName() { return name; }

    public final float getPrice() {
        return price;
    }

    public final String getFormattedPrice() {
        return formattedPrice;
    }

    public final byte getKind() {
        return kind;
    }

    public final String getUrl() {
        return url;
    }

    public final int getVersion() {
        return version;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }

    public final int getGridCount() {
        return gridCount;
    }

    public final byte getAdType() {
        return adType;
    }

    public final void setGridCount(int gridCount) {
        this.gridCount = gridCount;
    }

    public String getNote() {
        return note;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    //---

    public final void setAdType(byte adType){
        this.adType = adType;
    }

    public void setNote(String note){
        this.note = note;
    }

    /**
     * Both values are set together. Passing a null formatted string marks the price unknown again.
     */
    public final void setPrice(float price, String formattedPrice){
        this.price = price;
        this.formattedPrice = formattedPrice;
    }
}
