/*
 * Holds an ordered, growable list of Product entries plus a name and a locale. Products are added
 * in order and can be read by index, by product number, or through iteration.
 */
package fr.torralio.android.crosswords.cache;

import fr.torralio.android.common.ObjectUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * A price list
 */
public final class PriceList implements Iterable<Product> {
    /**
     * Keeps insertion order and allows duplicates. A Vector is used, so single calls are
     * synchronized.
     */
    private Vector<Product> products;
    private String name, locale;

    public PriceList(){
        // Default capacity is 4; the Vector grows past it as needed.
        this(4);
    }

    public void addProduct(Product product){
        products.add(product);
    }
    
    public final int getProductCount(){
        return products.size();
    }

    public final String getLocale(){
        return locale;
    }

    public final String getName(){
        return name;
    }

    @Override
    public boolean equals(Object other){
        if(other == this){
            return true;
        }

        if(other != null && other instanceof PriceList){
            PriceList o = (PriceList)other;

            return ObjectUtils.equal(name, o.name) &&
                    ObjectUtils.equal(locale, o.locale) &&
                    ObjectUtils.equal(products, o.products);
        }

        return false;
    }

    @Override
    public Iterator<Product> iterator()  {
        return products.iterator();
    }

    /** Returns the product with the given product number, or null. */
    public Product findProduct(int productNumber){
        for(Product product: products){
            if(product.getProductNumber() == productNumber){
                return product;
            }
        }

        return null;
    }

    //----

    public PriceList(int capacity){
        products = new Vector<>(capacity);
    }

    /**
     * An index outside 0..size-1 throws from Vector.get.
     */
    public Product getProduct(int index){
        return products.get(index);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Chains to the capacity-4 constructor before setting the two fields.
     */
    public PriceList(String name, String locale){
        this();

        this.name = name;
        this.locale = locale;
    }
}
