/*
 * List of string choices for native code: tapping a row highlights it through MyArrayAdapter,
 * records the index and notifies native code with the nativeData handle given at creation.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennenia.frameworkV3.DDMActivity;

public class ArrayListView extends ListView
{
	MyArrayAdapter mAdapter;
	/**
	 * -1 until a row is tapped or SetSelectedIndex is called.
	 */
	int previousSelected = -1;
	
	public static ArrayListView CreateInstance(String[] choices, final long nativeData)
	{
		return new ArrayListView(DDMActivity.sInstance, choices, nativeData);
	}
	
	public ArrayListView(Context context, String[] choices, final long nativeData)
	{
		super(context);
		
		setBackgroundColor(Color.rgb(192, 237, 248));
		mAdapter = new MyArrayAdapter(context, choices);
		setAdapter(mAdapter);
		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAdapter.setSelectItem(position);
				// Invalidating makes the list rebuild its rows so the new highlight is drawn.
				mAdapter.notifyDataSetInvalidated();
				previousSelected = position;
				
				// Only the handle is passed; the tapped index is available from GetSelectedIndex.
				nativeSelectedItem(nativeData);
			}
		});
		
		setTag(new ViewTag());
	}
	
	public int GetSelectedIndex()
	{
		return	previousSelected;
	}
	
	/**
	 * Selects from code: scrolls to and highlights the row but, unlike a tap, does not call
	 * nativeSelectedItem.
	 */
	public void SetSelectedIndex(int index)
	{
		mAdapter.setSelectItem(index);
		this.setSelection(index);
		previousSelected = index;
        mAdapter.notifyDataSetInvalidated();
	}

	private native void nativeSelectedItem(long data);
}
