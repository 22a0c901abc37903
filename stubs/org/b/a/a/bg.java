// Stand-in for the billing library's inventory (obfuscated name org.b.a.a.bg): b() (re)loads the
// configured products from the billing client, a(callback) hands the loaded products to the
// callback once, on the main thread, as soon as no load is in progress.
package org.b.a.a;

import java.util.ArrayList;
import java.util.List;

public class bg {
    private final ak checkout;
    private final List<bh> callbacks = new ArrayList<>();
    private bj products;
    private boolean loading;
    private boolean cancelled;

    bg(ak checkout) {
        this.checkout = checkout;
    }

    public void b() {
        loading = true;
        checkout.handler.post(new LoadTask(this));
    }

    public void a(bh callback) {
        callbacks.add(callback);
        if (!loading) {
            checkout.handler.post(new DeliverTask(this));
        }
    }

    void cancel() {
        cancelled = true;
        callbacks.clear();
    }

    void load() {
        if (cancelled) {
            return;
        }
        products = checkout.client.load(checkout.products);
        loading = false;
        deliver();
    }

    void deliver() {
        if (cancelled || loading || products == null) {
            return;
        }
        List<bh> pending = new ArrayList<>(callbacks);
        callbacks.clear();
        for (bh callback : pending) {
            callback.a(products);
        }
    }

    static class LoadTask implements Runnable {
        final bg owner;

        LoadTask(bg owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.load();
        }
    }

    static class DeliverTask implements Runnable {
        final bg owner;

        DeliverTask(bg owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.deliver();
        }
    }
}
