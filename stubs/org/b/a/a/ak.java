// Stand-in for the billing library's checkout (obfuscated name org.b.a.a.ak): built for a service or
// any context with a(Context, ...), for an activity with a(Activity, ...). d() (start) has nothing
// to do, a() (stop) drops pending inventory callbacks, e() makes an inventory and starts loading it.
// Callbacks arrive on the main thread.
package org.b.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ak {
    final f client;
    final br products;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<bg> inventories = new ArrayList<>();

    ak(f client, br products) {
        this.client = client;
        this.products = products;
    }

    public static ak a(Context context, f client, br products) {
        return new ak(client, products);
    }

    public static a_2 a(Activity activity, f client, br products) {
        return new a_2(client, products);
    }

    public void d() {
    }

    public void a() {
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
