/*
 * Hosts the server list fragment and passes both the sort menu and the finished-confirmation
 * callback on to it. The fragment is looked up by id each time it is needed rather than kept.
 * Whether the sort items are enabled is held in menuState and applied again each time the options
 * menu is rebuilt.
 */
package com.calmefen.vpnfree.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.calmefen.vpnfree.R;
import com.calmefen.vpnfree.ads.Callback;
import com.calmefen.vpnfree.fragments.ServerListFragment;

/** The main screen: hosts the server list, its sort menu, and goes on with a connection once the user said yes. */
public class MainActivityNavDrawer extends FragmentActivity implements Callback {

    public enum MenuState { SORTING_ENABLED, SORTING_DISABLED }

    /**
     * Starts disabled, so the sort items stay off until setMenuState is called.
     */
    private MenuState menuState = MenuState.SORTING_DISABLED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav_drawer);
    }

    private ServerListFragment serverList() {
        return (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list);
    }

    /** Enables or disables the sort items. */
    public void setMenuState(MenuState state) {
        menuState = state;
        // Makes the framework rebuild the menu through onCreateOptionsMenu, which is where the new
        // state takes effect.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sort, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(menuState == MenuState.SORTING_ENABLED);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment handles the item first; only an id it does not handle falls through to the
        // default handling.
        return serverList().onSortMenuSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinished() {
        serverList().connectSelected();
    }
}
