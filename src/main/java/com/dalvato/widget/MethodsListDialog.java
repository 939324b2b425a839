/*
 * Shows a list of TMethodsField entries in a dialog and records which row the user taps; the
 * caller reads the choice with getSelectedPhoneNumber after the dialog closes. PhoneNumberAdapter
 * draws each entry's Value and IconId into a row view and reuses rows through a ViewHolder. The
 * choice is stored as an index into the dialog's own array and reset to -1 each time the dialog is
 * shown and each time a new array is set.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.TMethodsField;

public class MethodsListDialog extends Dialog implements AdapterView.OnItemClickListener
{
    private Context _context;
    private CharSequence _title;

    /**
     * Both the dialog and the adapter keep a reference to the array; setPhoneNumbers updates both
     * so that the index and the rows refer to the same entries.
     */
    private TMethodsField[] _phoneNumbers;
    private PhoneNumberAdapter _adapter;
    
    /**
     * -1 means nothing has been chosen; otherwise it is the tapped row's position.
     */
    private int _selectedPos;

    /**
     * Constructor.
     * 
     * @param a_Context
     * @param a_Title
     * @param a_PhoneNumbers
     */
    public MethodsListDialog( Context a_Context, CharSequence a_Title, TMethodsField[] a_PhoneNumbers )
    {
        super( a_Context );
        
        _context = a_Context;
        _title   = a_Title;
        _phoneNumbers = a_PhoneNumbers;
        _selectedPos  = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate( Bundle a_SavedInstanceState )
    {
    	super.onCreate( a_SavedInstanceState );
        
        setContentView( R.layout.methods_list_dlg );
        if (_title != null)
        {
            // The layout must contain a TextView with the id android.R.id.title; the title is
            // drawn opaque white at size 22.
            TextView title = (TextView) findViewById( android.R.id.title );
            title.setText( _title );
            title.setTextSize( 22 );
            title.setTextColor( 0xFFFFFFFF );
        }

        // setup data adapter
        _adapter = new PhoneNumberAdapter( _context, _phoneNumbers );

        // setup list
		final ListView lList = (ListView) findViewById( android.R.id.list );
		lList.setAdapter( _adapter );
		lList.setOnItemClickListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        _selectedPos = -1; // a dialog shown again starts without the previous choice
    }

    /**
     * {@inheritDoc}
     */
    public void onItemClick(AdapterView<?> a_Av, View a_View, int a_Position, long a_Id)
    {
        _selectedPos = a_Position; // we will get the selection with getSelectedPhoneNumber();
        dismiss();
    }

    
    public void setPhoneNumbers( TMethodsField[] a_PhoneNumbers )
    {
        _phoneNumbers = a_PhoneNumbers;
        // The old index may not fit the new array, so the choice is cleared.
        _selectedPos  = -1;
        
        _adapter.setPhoneNumbers( a_PhoneNumbers );
    }
    
    public TMethodsField getSelectedPhoneNumber()
    {
        // Returns null when nothing was picked or there is no array.
        if ( _selectedPos >= 0 && _phoneNumbers != null)
        {
            return _phoneNumbers[_selectedPos];
        }
        return null;
    }
    
    
    /////////////////////////////////////////////////////////////////////////
	//   CLASSES    															//
	/////////////////////////////////////////////////////////////////////////
	// List adapter to display phone numbers
	public static class PhoneNumberAdapter extends BaseAdapter
	{
        // Data
		private TMethodsField[] _phoneNumbers;
        private LayoutInflater _inflater;
        
        static class ViewHolder
        {
            TextView text; 
            ImageView icon;
        }
        
        // Constructor
        public PhoneNumberAdapter( Context a_Context, TMethodsField[] a_PhoneNumbers )
        {
            _phoneNumbers = a_PhoneNumbers;
            _inflater = LayoutInflater.from( a_Context );
        }

        // Data Setter
        public void setPhoneNumbers( TMethodsField[] a_PhoneNumbers )
        {
            _phoneNumbers = a_PhoneNumbers;
            notifyDataSetChanged();
        }

        // BaseAdapter Implementation
        public int getCount()
        {
            // A null array shows as an empty list instead of failing.
            return _phoneNumbers == null ? 0 : _phoneNumbers.length;
        }

        public Object getItem(int a_Position)
        {
            // Returns the position itself rather than the entry; the entries are read directly
            // from the array.
            return a_Position;
        }

        public long getItemId(int a_Position)
        {
            return a_Position;
        }

        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent)
        {
            ViewHolder holder;
            View view;
            
            if ( a_ConvertView == null )
            {
                // A new row is inflated only when there is no recycled view, and its child views
                // are looked up once and kept in the tag.
                view = _inflater.inflate( R.layout.methods_list_item, null );
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById( R.id.text );
                holder.icon = (ImageView) view.findViewById( R.id.icon );
                
                view.setTag( holder );
            } 
            else 
            {
                view = a_ConvertView;
                // A recycled view already carries the ViewHolder set when it was inflated.
                holder = (ViewHolder) view.getTag();
            }

            holder.text.setText( _phoneNumbers[a_Position].Value );
            holder.icon.setImageResource( _phoneNumbers[a_Position].IconId );
            
            return view;
        }
    }
}
