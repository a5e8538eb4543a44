/*
 * Feeds a list view from a list of ItemCluster, handing each row to a cell factory that
 * FactoryCellContext picks from the adapter and the row's data. The constructor installs the two
 * image fetchers as static state on AbstractFactoryCell, so they serve every factory cell and not
 * only this adapter's. getView passes the hosting activity both as context and, cast, as
 * ImsViewDisplayer, so the activity must implement that interface. The last row is built with
 * FLAG_WITHOUT_SEPARATOR so that no separator follows the final item. Row ids are just positions.
 */
package com.telvonor.mimusops.mobile.clusterdisplayer;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.tableviewcell.AbstractCellData;
import com.telvonor.mimusops.mobile.tableviewcell.AbstractFactoryCell;
import com.telvonor.mimusops.mobile.tableviewcell.FactoryCellContext;
import com.telvonor.mimusops.mobile.tableviewcell.ImsViewDisplayer;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Adapter of ClusterDisplayer
 *
 *
 */
public class ClusterDisplayerAdapter extends BaseAdapter
{
    /*******************************************************************************************************/
    private static final String TAG = ImsToolKit.getTagClass(ClusterDisplayerAdapter.class);
    /*******************************************************************************************************/

    /*******************************************************************************************************/
    /**
     * instance properties
     */
    private ArrayList<ItemCluster> myPostRowItems     ;
    /**
     * Must also be an ImsViewDisplayer, because getView casts it to that type.
     */
    private ImsActivity activity                      ;
    private View _separator                           ;
    /*******************************************************************************************************/

    public ClusterDisplayerAdapter(ImsActivity activity, ArrayList<ItemCluster> _myListItem , ImageFetcher imageFetcher , ImageFetcher imageFetcherAvatar)
    {
        this.activity    = activity ;
        // The caller's list is kept by reference, so changes the caller makes to it are read
        // directly by getCount and getView.
        this.myPostRowItems = _myListItem    ;

        // Static setters: a later adapter's fetchers replace these for all cells.
        AbstractFactoryCell.setImageFetcherIcon(imageFetcherAvatar);
        AbstractFactoryCell.setImageFetcher(imageFetcher);
    }

    /**
     * @return the myPostRowItems
     */
    public ArrayList<ItemCluster> getmyPostRowItems()
    {
        return myPostRowItems;
    }

    /**
     * @param myPostRowItems the myPostRowItems to set
     */
    public void setmyPostRowItems(ArrayList<ItemCluster> myPostRowItems)
    {
        // Replaces the list only; as with any BaseAdapter, the view redraws after
        // notifyDataSetChanged is called.
        this.myPostRowItems = myPostRowItems;
    }

    @Override
    public int getCount()
    {
        return this.myPostRowItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.myPostRowItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        Log.i("adapter" , " *******************************t");
        Log.i("adapter" , " Update UI View List");
        Log.i("adapter" , " ------");
        Log.i(TAG, " getView CALL ("+position+") : size of elements in cluster "+myPostRowItems.size());

        // ItemCluster reaches the factory as AbstractCellData through its MyPostItem parent.
        AbstractCellData data_for_adp = myPostRowItems.get(position);
        View view = null;

        // Example: with 5 items, positions 0 to 3 take this path and position 4 gets the
        // no-separator option. An empty list never gets here, since getCount returns 0.
        if(position != this.myPostRowItems.size()-1)
        {
            // A new FactoryCellContext is made on every call, and the factory it returns builds or
            // reuses convertView for this item.
            AbstractFactoryCell componentFactory = new FactoryCellContext().getFactory(this, data_for_adp);
            view = componentFactory.setViewForData(convertView, this.activity, data_for_adp, (ImsViewDisplayer) this.activity);
        }
        else
        {
            Log.i(TAG, "debug separator : here !!");

            // last item: drawn with the without-separator option
            AbstractFactoryCell.Options o = new AbstractFactoryCell.Options().addOptions(AbstractFactoryCell.FLAG_WITHOUT_SEPARATOR);
            AbstractFactoryCell componentFactory = new FactoryCellContext().getFactory(this, data_for_adp);
            view = componentFactory.setViewForData(convertView, this.activity, data_for_adp, (ImsViewDisplayer) this.activity, o);
        }

        Log.i("adapter" , " *******************************t");

		return view;
    }


    public ItemCluster getPostItemById(long post_id)
    {
        ItemCluster _pi = null;

        Iterator<ItemCluster> ite = this.myPostRowItems.iterator();
        while(ite.hasNext())
        {
            _pi = ite.next();
            // Null entries are skipped, and the first item whose sphere key equals post_id wins,
            // so with duplicate keys the earliest one is returned.
            if(_pi != null && _pi.get_sphere_key() == post_id)
            {
                return _pi;
            }
        }

        // Reached when the list is empty or no item matches.
        return null;
    }
}
