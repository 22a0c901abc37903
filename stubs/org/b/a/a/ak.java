// Stand-in for the billing library's checkout (obfuscated name org.b.a.a.ak): built for a service or
// any context with a(Context, ...), for an activity with a(Activity, ...). d() starts it, a() stops
// it and drops pending inventory callbacks, e() makes an inventory and starts loading it. Callbacks
// arrive on the main thread.
package org.b.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ak {
    final Context context;
    final f client;
    final br products;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<bg> inventories = new ArrayList<>();
    boolean started;

    ak(Context context, f client, br products) {
        this.context = context;
        this.client = client;
        this.products = products;
    }

    public static ak a(Context context, f client, br products) {
        return new ak(context, client, products);
    }

    public static a_2 a(Activity activity, f client, br products) {
        return new a_2(activity, client, products);
    }

    public void d() {
        started = true;
    }

    public void a() {
        started = false;
        for (bg inventory : inventories) {
            inventory.cancel();
        }
        inventories.clear();
    }

    public bg e() {
        bg inventory = new bg(this);
        inventories.add(inventory);
        inventory.b();
        return inventory;
    }
}
