/*
 * Holds named PriceList slots addressed by index. setList and addProduct grow the backing Vector
 * on demand; growing leaves null holes in the skipped slots, and fillEmptyLists replaces those
 * holes with empty lists. Lookups such as findListWithProduct and getProductCount dereference
 * every slot they reach.
 */
package fr.torralio.android.crosswords.cache;

import fr.torralio.android.common.ObjectUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * Price table
 */
public final class PriceTable implements Iterable<PriceList> {
    private String name;
    private Vector<PriceList> lists;

    public PriceTable(){
        this(4);
    }

    /**
     * Sets name and locale of the price list at the given index,
     * creating the list if needed.
     */
    public void setList(int index, String name, String locale){
        // setSize pads with nulls. For example, index 3 on an empty table gives size 4 with slots
        // 0-2 null.
        if(index >= lists.size()){
            lists.setSize(index + 1);
        }

        PriceList pl = lists.get(index);

        if(pl == null){
            // The placeholder name and locale are overwritten straight away by the two setters
            // below.
            pl = new PriceList("?", "en");
        }

        pl.setName(name);
        pl.setLocale(locale);
        lists.set(index, pl);
    }

    /** Make sure each list is not null */
    public void fillEmptyLists(){
        int count = lists.size();
        for(int i=0; i < count; i++){
            PriceList pl = lists.elementAt(i);

            if(pl == null){
                // Lists created here have a null name and a null locale.
                lists.set(i, new PriceList());
            }
        }
    }
    
    public final int getListCount(){
        return lists.size();
    }

    public final String getName(){
        return name;
    }

    @Override
    public boolean equals(Object other){
        if(other == this){
            return true;
        }

        if(other != null && other instanceof PriceTable){
            PriceTable o = (PriceTable) other;

            // Compares lists slot by slot, so null holes must match in position.
            return ObjectUtils.equal(name, o.name) && ObjectUtils.equal(lists, o.lists);
        }

        return false;
    }

    @Override
    public Iterator<PriceList> iterator()  {
        return lists.iterator();
    }

    public final PriceList getList(int index) {
        return lists.get(index);
    }

    /**
     * Every slot must be non-null here, since each one is dereferenced. fillEmptyLists ensures
     * that.
     */
    public PriceList findListWithProduct(int pn){
        for(PriceList pl: lists){
            Product pr = pl.findProduct(pn);

            if(pr != null) return pl;
        }

        return null;
    }

    public final int getProductCount(int index){
        return lists.get(index).getProductCount();
    }

    //----

    public PriceTable(int capacity){
        lists = new Vector<>(capacity);
    }

    public void addProduct(int index, Product product){
        if(index >= lists.size()){
            // A list is created only past the current size. For an index inside the size, the slot
            // must already hold a list.
            setList(index, "?", "en");
        }

        lists.get(index).addProduct(product);
    }

    public boolean hasList(int index){
        // Bounds-checked existence test, unlike getList, which throws out of range and may return
        // null.
        return index >= 0 && index < lists.size() && lists.get(index) != null;
    }

    public Product getProduct(int index, int productIndex){
        return lists.get(index).getProduct(productIndex);
    }

    public final void setName(String name) { this.name = name; }
}
