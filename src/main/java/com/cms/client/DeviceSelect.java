/*
 * A ListView that shows a list of TerminalInfo entries, one row per terminal with its CarLicense
 * and a status icon. SetData keeps the given list as is and installs a fresh DeviceAdapter. That
 * adapter reads mData on every getCount and getView call, and with no data set the list shows no
 * rows.
 */
package com.cms.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DeviceSelect extends ListView 
{	
	public Context mContext;
    public DeviceSelect(Context context) 
    {
        super(context);
        mContext = context;
    } 
    
    public DeviceSelect(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        mContext = context;
    }

    public DeviceSelect(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    List<TerminalInfo> mData;
    public void SetData(List<TerminalInfo> list)
    {
    	mData=list;
    	setAdapter(new DeviceAdapter());
    }
    
    class DeviceAdapter extends BaseAdapter 
    {
		public int getCount() 
		{
			if(mData == null) return 0;			
			return mData.size();
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;			
			// The row layout is inflated and its views cached in a ViewHolder tag only when
			// nothing can be recycled.
			if(convertView == null) 
			{
				convertView=LayoutInflater.from(mContext).inflate(R.layout.carselectitem, null);
				holder = new ViewHolder();
				holder.img=(ImageView)convertView.findViewById(R.id.carselectonlinestate);
				holder.tv=(TextView)convertView.findViewById(R.id.carselecttitle);
			    convertView.setTag(holder);
			}
			else 
			{
				holder =(ViewHolder)convertView.getTag();
			}
						
			holder.tv.setText(mData.get(position).CarLicense);
			
			TerminalInfo ti = mData.get(position);

			// Status "0", "1" and "2" pick the offline, online and alarm icons. Any other value
			// sets no image here, so a recycled row keeps the icon it last had.
			if (ti.status.equals("0"))
			{
				holder.img.setImageResource(R.drawable.dvroffline);				
			} 
			else if (ti.status.equals("1")) 
			{
				holder.img.setImageResource(R.drawable.dvronline);			
			}
			else if (ti.status.equals("2"))
			{
				holder.img.setImageResource(R.drawable.dvralarm);
			}
			    			
     	    return convertView;
		}
    }
    
    public class ViewHolder {		
		public ImageView img;
		public TextView tv;		
	}
}
