/*
 * Holds a list of accounts sorted by display name and the selected account, which is found by
 * matching key.
 */
package com.ralmelix.ui;

import app.annotation.NonNull;
import com.ralmelix.livemark.home.admin.net.UserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ServerSelection {

    //
    // Instance attributes
    //
	
    private UserAccount selected;
    private List<UserAccount> items;

    //
    // Services
    //

    public UserAccount getSelected()
    {
      return selected;
    }

    public List<UserAccount> getItems()
    {
      return items;
    }

    public UserAccount findByKeys( List<Object> key)
    {
      for (Iterator<UserAccount> iter = items.iterator(); iter.hasNext();) {
        UserAccount  item = (UserAccount)iter.next();
        // Returns the first account whose key equals the given one, or null when none does.
        if (item.getKey().equals( key))
          return item;
      }

      return null;
    }

    /**
     * Sets the available items, selects the one with the same key as the given one
     * and sorts the items by name.
     */
    public void setItems( Collection<UserAccount> account, @NonNull UserAccount server)
    {
      // Copies the collection, so the later sort leaves the caller's collection untouched.
      items = new ArrayList<UserAccount>( account.size());

      items.addAll( account);
      // Selection happens before sorting; it holds the account object itself, so reordering the
      // list does not change it.
      setSelected( findByKeys( server.getKey()));
      Collections.sort( items, new Comparator<UserAccount>()
      {
        @Override
        public int compare( UserAccount first, UserAccount second)
        {
          // Case is ignored, so alpha sorts before Beta.
          return first.getDisplayName().compareToIgnoreCase( second.getDisplayName());
        }
      });
    }

    public void setSelected( UserAccount account)
    {
      selected = account;
    }
}
