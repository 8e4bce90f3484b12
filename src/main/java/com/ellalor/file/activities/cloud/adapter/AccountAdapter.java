/*
 * Shows each cloud account as a row with its name, its account label and an icon picked from the
 * type string. Both the row and its menu icon send the clicked view and the row position to the
 * same long-click listener.
 */
package com.ellalor.file.activities.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.v2.R;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends ArrayAdapter<UserAccount> {

    /**
     * The same list object given to the superclass; getView reads rows from it by position.
     */
    private List<UserAccount> accounts = new ArrayList<>();
    private Context context;
    private OnItemLongClickListener accountListener;

    /**
     * The listener is called without a null check, so callers must pass one.
     */
    public AccountAdapter(Context context, int resource, List<UserAccount> objects, OnItemLongClickListener onItemLongClickListener) {
        super(context, resource, objects);
        this.context = context;
        this.accounts = objects;
        this.accountListener = onItemLongClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when offered, but looks up its child views again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_account, null);
        }
        UserAccount account = accounts.get(position);
        ViewGroup itemView = (ViewGroup)convertView.findViewById(R.id.view_item_account);
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_title_account);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name_account);
        ImageView menuView = (ImageView) convertView.findViewById(R.id.iv_menu_cloud);
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail_cloud);
        nameView.setText(account.name);
        titleView.setText(account.account);
        // Types match case-insensitively, so "dropbox" and "DROPBOX" both get the Dropbox icon. A
        // type matching none of the four sets no image.
        if (account.type.equalsIgnoreCase("DROPBOX")) {
            thumbnail.setImageResource(R.drawable.ic_dropbox);
        }else if(account.type.equalsIgnoreCase("GOOGLE_DRIVE")){
            thumbnail.setImageResource(R.drawable.ic_google);
        }else if(account.type.equalsIgnoreCase("ONE_DRIVE")){
            thumbnail.setImageResource(R.drawable.ic_onedrive);
        }else if(account.type.equalsIgnoreCase("BOX")){
            thumbnail.setImageResource(R.drawable.ic_box);
        }
        // The position is captured at bind time; the listener can tell a menu tap from a row tap
        // only by the view v it receives.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountListener.onItemLongClick(v, position);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountListener.onItemLongClick(v, position);
            }
        });
        return convertView;
    }
}
