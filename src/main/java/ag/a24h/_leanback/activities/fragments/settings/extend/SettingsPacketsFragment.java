/*
 * Shows a user's paid items in one horizontal grid on a settings screen: packets, purchases or
 * subscriptions, with an optional account balance panel. It also runs the dialogs that manage
 * them: disabling or re-enabling auto-renew, changing the billing period, unsubscribing and
 * resubscribing. Items arrive through setData or updateData, are numbered through their index
 * field, and are bound to the grid by init_data. Grid selection and clicks fill the shared
 * current, currentRow and position fields and become named actions, while named events such as
 * payment results arrive in onEvent. The list opens and closes by widening or narrowing the bgOver
 * overlay and toggling the static Packet.isOpen flag. The dialogs record a metrics page when they
 * open and step back to an earlier page when dismissed.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.PacketsActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.PeriodDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.HorizontalGrid;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the grid, the dialog flows and the open/closed state of one list. Most dialog methods act
 * only on a Purchase and do nothing for other PayProduct types.
 */
public class SettingsPacketsFragment extends Base24hFragment {
    protected static final String TAG = "SettingsPacketsFragment";
    protected TextView balanceView;
    protected TextView emptyPacket;
    /**
     * Items bound to the grid. updateData appends a WidthEmpty spacer at the end, which is why
     * several bounds below stop at packets.length - 2. setData stores the array as given, even
     * before the view exists, so that setup can bind it later.
     */
    protected DataObject[] packets;
    /**
     * Item last selected or clicked in the grid. paymentSuccess reads its name for the dialog
     * title and its id for metrics.
     */
    protected DataObject current;

    /**
     * Read from the show_balance resource in onCreateView. The panel is shown only when this is
     * true and Users.allowPayment() also allows payment.
     */
    protected boolean showBalance = false;
    protected FrameLayout balance;
    protected FrameLayout bgOver;
    /**
     * Row holder from the last selection, used by getPosition to find the selected item.
     */
    protected RowPresenter.ViewHolder currentRow;
    /**
     * Adapter index that the arrow keys move from. In this class it is set by the select_packet
     * event and by init_data, and reset to 0 when the list is bound closed. Key handling reads it
     * but never changes it.
     */
    protected int currentPosition = 0;
    /**
     * Mode passed to setData. RESTORE replaces the list with the restore button, and SUBSCRIPTIONS
     * switches the metrics key to subscription_list.
     */
    protected int currentValue;
    /**
     * Metrics page that payment dialogs return to. It is overwritten each time the list opens
     * through next_settings.
     */
    protected String keyPage = "packet_list";
    protected Button restoreSubscription;
    /**
     * Static, so shared by every instance. When false, the pay_can_* events are still counted in
     * metrics but open no dialog.
     */
    public static boolean PacketPay = true;
    /**
     * Holder of the last item that had focus when it was selected. paymentSuccess gives that view
     * focus again after its dialog closes.
     */
    private Presenter.ViewHolder viewHolder;
    /**
     * Adapter index of the selected item as returned by getPosition, -1 when nothing is selected.
     * Items numbered below it are dimmed, and init_data compares it with the end of the list.
     */
    private int position = 0;
    /**
     * Value given to the last non-RESTORE setData call. init_data binds the list open (wide,
     * focused) when true and closed otherwise.
     */
    private boolean isOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mMainView, which setData checks before touching any view.
        mMainView = inflater.inflate(R.layout.fragment_settings_packets, container, false);
        init();
        // Read before the panel visibility below is set. showBalance() later overrides that
        // visibility once payment permission and the balance load are known.
        showBalance = getResources().getBoolean(R.bool.show_balance);

        emptyPacket = mMainView.findViewById(R.id.empty_packet);
        balance = mMainView.findViewById(R.id.balance);
        Log.i(TAG, "showBalance: " + showBalance);
        balance.setVisibility(showBalance ? View.VISIBLE : View.GONE);
        balanceView = mMainView.findViewById(R.id.balance_value);
        // bgOver must be found before setup runs, because setup may call init_data, and init_data
        // resizes bgOver.
        bgOver = mMainView.findViewById(R.id.bg_over);

        // Finds the grid and installs its listeners. It returns early if the activity is gone or
        // the grid fragment is missing.
        setup();

        restoreSubscription = mMainView.findViewById(R.id.restore_subscription);
        // The restore button only forwards a restore_click action. It is the control that takes
        // focus when currentValue is RESTORE.
        restoreSubscription.setOnClickListener((v) -> action("restore_click", 0));

        showBalance();
        // Set after setup, so this 560 width is what the overlay has when the view is returned,
        // even when init_data already set 640 or 1280.
        bgOver.getLayoutParams().width = GlobalVar.scaleVal(560);
        return mMainView;
    }

    /**
     * Grid child fragment looked up in setup. It stays null if setup returned early, and setData
     * then skips binding.
     */
    protected HorizontalGrid packetList;


    /**
     * Shows the balance panel only when payment is allowed and the resource flag is on. The amount
     * is loaded asynchronously, so the panel's final state is set in the callback.
     */
    protected void showBalance() {
        if (Users.allowPayment() && showBalance) {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance event) {
                    // The load finishes later, so the fragment may have been detached by then. The
                    // panel is hidden in that case, because getString needs an attached fragment.
                    if (balance != null) {
                        if (getActivity() != null) {
                            balance.setVisibility(View.VISIBLE);
                            balanceView.setText(getString(R.string.settings_packet_balans_value, Constants.amount(event.balance)));
                        } else
                            balance.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onError(int code, @Nullable Message message) {
                    // On error the panel still shows, with "-" as the amount. The text is read
                    // through WinTools.getContext() rather than the fragment.
                    balance.setVisibility(View.VISIBLE);
                    balanceView.setText(WinTools.getContext().getResources().getString(R.string.settings_payment_balans_value, "-"));
                }
            });
        } else
            mMainView.findViewById(R.id.balance).setVisibility(View.GONE);
    }

    /**
     * Shows the subscription end date for a Purchase that has a subscription. Any other product,
     * or a Purchase without a subscription, shows nothing and records no page.
     */
    protected void info(PayProduct product) {
        if (product instanceof Purchase) {
            final Purchase purchase = (Purchase) product;
            if (purchase.getSubscription() != null) {
                Metrics.page("pay_info", purchase.getId());
                String message = WinTools.getString(R.string.subscription_info_finish) + " ";
                if (purchase.getSubscription().endAt != null)
                    message += TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt).replaceAll(" ", "\u00a0");
                BaseDialog.alert(purchase.name,
                        message,
                        getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                // Both buttons return metrics to keyPage, not to the page that was
                                // current before pay_info.
                                Metrics.back(keyPage);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(keyPage);
                            }
                        }).show();
            }
        }
    }

    /**
     * Uses the page that is current before the dialog opens as the page to return to when the flow
     * ends.
     */
    protected void canDisableRenew(@NonNull PayProduct product) {
        canDisableRenew(product, Metrics.getCurrentPage());
    }

    /**
     * Confirms, then turns off auto-renew by calling purchase.delete. The success alert refreshes
     * the list, and an error shows the server's message. currentPage is the return page for every
     * branch.
     */
    protected void canDisableRenew(@NonNull PayProduct product, String currentPage) {
        if (product instanceof Purchase) {
            final Purchase purchase = (Purchase) product;
            // An empty date is used when the subscription has no end date, so the prompt is still
            // built.
            String date = "";
            if (purchase.getSubscription().endAt != null) {
                date = TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt);
            }
            // Recorded after currentPage was captured by the caller, so Metrics.back can later
            // leave pay_disable_renew.
            Metrics.page("pay_disable_renew", product.getId());
            BaseDialog.confirm(
                            purchase.name,
                            WinTools.getContext().getString(R.string.billing_start_auto_renew, date.replaceAll(" ", "\u00a0")),
                            getString(R.string.accept),
                            getString(R.string.dialog_cancel), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            purchase.delete(new Purchase.UserPurchase.LoaderOne() {
                                @Override
                                public void onLoad(@Nullable Purchase.UserPurchase event) {
                                    Metrics.page("pay_disable_renew_ok", product.getId());
                                    BaseDialog.alertOk(purchase.name, WinTools.getString(R.string.billing_auto_renew_ok), getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            // The list is reloaded only when OK is pressed.
                                            // Closing the alert any other way leaves the grid
                                            // showing the old state until it is next reloaded.
                                            updatePurchase();
                                            Metrics.back(currentPage);
                                        }

                                        @Override
                                        public void onCancel() {
                                            Metrics.back(currentPage);
                                        }
                                    }).show();
                                }

                                @Override
                                public void onError(int code, @Nullable Message message) {
                                    // With a null message no alert is shown, and the metrics page
                                    // stays on pay_disable_renew.
                                    if (message != null) {
                                        Metrics.page("pay_disable_renew_error", product.getId());
                                        BaseDialog.alert(purchase.name, message.error.message, WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                            @Override
                                            public void onAccept() {
                                                Metrics.back(currentPage);
                                            }

                                            @Override
                                            public void onCancel() {
                                                Metrics.back(currentPage);
                                            }
                                        }).setShowError(true).show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(currentPage);
                        }
                    })
                    .show();
        }
    }


    /**
     * Same confirm-then-delete flow as canDisableRenew, with the remove-plan prompt. Success does
     * not reload the list, and cancelling uses metricsBack instead of Metrics.back.
     */
    protected void canUnsubscribe(@NonNull PayProduct product, String currentPage) {
        if (product instanceof Purchase) {
            final Purchase purchase = (Purchase) product;
            Metrics.page("unsubscribe", purchase.getId());
            BaseDialog.confirm(
                            purchase.name,
                            WinTools.getContext().getString(R.string.billing_remove_plan_auto_renew, TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt).replaceAll(" ", "\u00a0")),
                            getString(R.string.accept),
                            getString(R.string.dialog_cancel), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            purchase.delete(new Purchase.UserPurchase.LoaderOne() {
                                @Override
                                public void onLoad(@Nullable Purchase.UserPurchase event) {
                                    BaseDialog.alertOk(purchase.name, WinTools.getString(R.string.billing_auto_renew_ok), getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            Metrics.back(currentPage);
                                        }

                                        @Override
                                        public void onCancel() {
                                            Metrics.back(currentPage);
                                        }
                                    }).show();
                                }

                                @Override
                                public void onError(int code, @Nullable Message message) {
                                    BaseDialog.alert(purchase.name, message.error.message, getString(R.string.dialog_ok), null).setShowError(true).show();
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // Unlike the other branches here, cancel steps back only when the page
                            // actually changed.
                            metricsBack(currentPage);
                        }
                    })
                    .show();
        }
    }

    /**
     * Steps metrics back only when the current page differs from the target, so no back step is
     * recorded when already there. For example, on change_period with target packet_list,
     * Metrics.back runs; on packet_list with the same target, nothing happens.
     */
    protected void metricsBack(String currentPage) {
        if (!Metrics.getCurrentPage().equals(currentPage))
            Metrics.back(currentPage);
    }


    /**
     * Loads the available billing periods, shows them in a PeriodDialog, and acts on the choice
     * when the dialog is dismissed. A period choice changes the plan, and other entries start the
     * renew or unsubscribe flows.
     */
    protected void canChangePeriod(@NonNull PayProduct product) {
        if (product instanceof Purchase) {
            // Captured before Metrics.page below changes the current page, so the exits below can
            // return to where the user was.
            String currentPage = Metrics.getCurrentPage();
            // Keys are blocked while the periods load and unblocked in both onLoad and onError, so
            // a failed request does not leave input blocked.
            WinTools.blockKeyEvents(true);
            Metrics.page("change_period", product.getId());
            Purchase purchase = (Purchase) product;
            purchase.periods(new Purchase.PurchasePeriod.Loader() {
                @Override
                public void onLoad(Purchase.PurchasePeriod[] event) {
                    PeriodDialog dialog = new PeriodDialog(WinTools.getActivity());
                    dialog.setKeyPage("change_period");
                    dialog.setPurchasesTypes(event);
                    dialog.setOnDismissListener(dialogInterface -> {
                        // Cancelling the dialog only steps metrics back. No request is made.
                        if (dialog.getCancel()) {
                            metricsBack(currentPage);
                        } else {
                            JObject choice = dialog.getPurchasePeriod();
                            // A PurchasePeriod choice changes the plan. Any other choice is read
                            // as a command through its id.
                            if (choice instanceof Purchase.PurchasePeriod) {
                                Purchase.PurchasePeriod nextPeriod = (Purchase.PurchasePeriod) choice;
                                // The change is sent only when there is no current user purchase
                                // or the chosen period differs from it. Picking the current period
                                // sends nothing and leaves the metrics page on change_period.
                                if (purchase.userPurchase == null || purchase.userPurchase.purchaseType.getId() != nextPeriod.getId()) {
                                    purchase.change(nextPeriod.get(), new Purchase.UserPurchase.LoaderOne() {
                                        @Override
                                        public void onLoad(Purchase.UserPurchase event) {
                                            Metrics.page("change_period_ok", product.getId());
                                            ConfirmDialog dialog = BaseDialog.alert(
                                                    purchase.name,
                                                    event.message,
                                                    getString(R.string.dialog_ok),
                                                    new BaseDialog.ConfirmAction() {
                                                        @Override
                                                        public void onAccept() {
                                                            metricsBack(currentPage);
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            metricsBack(currentPage);
                                                        }
                                                    });
                                            dialog.setShowOk(true);
                                            dialog.show();
                                        }

                                        @Override
                                        public void onError(int code, @Nullable Message message) {
                                            Metrics.page("change_period_error", product.getId());
                                            BaseDialog.alert(purchase.name, message.getMessage(), getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    metricsBack(currentPage);
                                                }

                                                @Override
                                                public void onCancel() {
                                                    metricsBack(currentPage);
                                                }
                                            }).setShowError(true).show();
                                        }
                                    });
                                }
                            } else {
                                // Ids 0, 1 and 2 map to unsubscribe, enable renew and disable
                                // renew, each given the page captured above. Any other id does
                                // nothing.
                                switch ((int) choice.getId()) {
                                    case 0:
                                        canUnsubscribe(product, currentPage);
                                        break;
                                    case 1:
                                        enableRenew(product, currentPage);
                                        break;
                                    case 2:
                                        canDisableRenew(product, currentPage);
                                        break;
                                }
                            }
                        }
                    });
                    // Preselects the period the user already has, when there is one.
                    if (purchase.userPurchase != null)
                        dialog.setSelectId(purchase.userPurchase.purchaseType.getId());
                    dialog.show();
                    WinTools.blockKeyEvents(false);
                }

                @Override
                public void onError(int code, @Nullable Message message) {
                    // The error is shown through the global handler. The page captured above is
                    // restored, and keys are unblocked.
                    GlobalVar.GlobalVars().error(message, 4);
                    metricsBack(currentPage);
                    WinTools.blockKeyEvents(false);
                }
            });
        }
    }

    /**
     * Uses the page that is current before the dialog opens as the return page.
     */
    protected void enableRenew(@NonNull final PayProduct product) {
        enableRenew(product, Metrics.getCurrentPage());
    }

    /**
     * Reloads the list from Billing after a change, adds the trailing spacer and binds it. It then
     * reopens the list and restores focus to currentPosition.
     */
    protected void updateData() {
        // Providers with purchases show active purchases. All other providers show subscriptions.
        if (Users.Provider.isHavePurchases())
            packets = Billing.getInstance().getActivePurchases();
        else
            packets = Billing.getInstance().getSubscriptions();
        packetList.getVerticalGridView().requestFocus();

        // Only PayProduct items are numbered here. fixIndex also numbers each Subscription's
        // packet.
        int index = 0;
        for (DataObject obj : packets)
            if (obj instanceof PayProduct)
                ((PayProduct) obj).index = index++;
        ArrayList<DataObject> newPackets = new ArrayList<>(Arrays.asList(this.packets));
        // The spacer goes last, so the real items end at packets.length - 2. For example, three
        // purchases become an array of four, and the last purchase is at index 2.
        newPackets.add(new WidthEmpty(-1, 2560));
        this.packets = newPackets.toArray(new DataObject[0]);
        packetList.getDataAdapter().setData(this.packets);
        // Runs 10 ms later, after the adapter has the new array. It marks the list open and moves
        // focus back to currentPosition.
        new Handler().postDelayed(() -> {
            Packet.isOpen = true;
            packetList.getVerticalGridView().requestFocus();
            Log.i(TAG, ">> currentPosition: " + currentPosition);
            focusPosition(currentPosition);
        }, 10);
    }

    /**
     * Runs the global payment loader. Both success and error end in updateData, so the grid is
     * rebuilt either way.
     */
    protected void updatePurchase() {
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                updateData();
            }

            @Override
            public void onInfo(String message) {
                Log.i(TAG, "message: " + message);
            }

            @Override
            public void onError(int code, @Nullable Message message) {
                updateData();
            }
        });
    }

    /**
     * Confirms, then turns auto-renew back on with purchase.renew. On success it shows the new end
     * date and reloads the list when OK is pressed. Every exit steps metrics back to currentPage.
     */
    protected void enableRenew(@NonNull final PayProduct product, String currentPage) {
        if (product instanceof Purchase) {
            final Purchase purchase = (Purchase) product;
            Metrics.page("pay_renew_enable", purchase.getId());
            BaseDialog.confirm(purchase.name,
                            WinTools.getContext().getString(R.string.billing_restart_auto_renew, TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt).replaceAll(" ", "\u00a0")),
                            getString(R.string.accept),
                            getString(R.string.dialog_cancel), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            purchase.renew(new Purchase.UserPurchase.LoaderOne() {
                                @Override
                                public void onLoad(Purchase.UserPurchase event) {
                                    Metrics.page("pay_renew_enable_ok", product.getId());
                                    BaseDialog.alertOk(
                                            purchase.name,
                                            WinTools.getContext().getString(R.string.billing_auto_renew_start, TimeFunc.dayFormatHuman2().format(purchase.getSubscription().endAt).replaceAll(" ", "\u00a0")),
                                            getString(R.string.dialog_ok),
                                            new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    metricsBack(currentPage);
                                                    // metricsBack runs before the reload. Closing the
                                                    // alert any other way does not reload.
                                                    updatePurchase();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    metricsBack(currentPage);
                                                }
                                            }).show();

                                }

                                @Override
                                public void onError(int code, @Nullable Message message) {
                                    Metrics.page("pay_renew_enable_error", product.getId());
                                    BaseDialog.alertError(
                                            purchase.name,
                                            message == null ? "" : message.error.message,
                                            getString(R.string.dialog_ok),
                                            new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onAccept() {
                                                    metricsBack(currentPage);
                                                }

                                                @Override
                                                public void onCancel() {
                                                    metricsBack(currentPage);
                                                }
                                            }).show();

                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(currentPage);
                        }
                    })
                    .show();
        }
    }

    /**
     * Row 0 is the only row addressed. The task selects the item at position inside it without
     * smooth scrolling, so the grid jumps straight there. currentPosition is left unchanged.
     */
    protected void focusPosition(int position) {
        Log.i(TAG, "focusPosition: " + position + " len: " + packetList.getDataAdapter().size());
        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(position);
        task.setSmoothScroll(false);
        packetList.setSelectedPosition(0, false, task);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        boolean handled = false;
        // Only key-down events are handled here. Key-up events go straight to super.
        if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + keyevent.getKeyCode());

            // Back closes the list. The switch below still runs, but back is not one of the arrow
            // keys it handles.
            if (GlobalVar.isBack(keyevent)) {
                goBack();
                handled = true;
            }

            switch (keyevent.getKeyCode()) {
                // Down is always consumed, so focus cannot leave the row downward.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.i(TAG, "currentPosition: " + currentPosition);
                    // At the first item, or when currentValue is RESTORE (list hidden, restore button
                    // shown), left closes the list instead of moving.
                    if (currentPosition == 0 || currentValue == PacketsActivity.RESTORE) {
                        goBack();
                        handled = true;
                        break;
                    }
                    // Moving left selects and focuses the previous item but leaves handled false,
                    // so the event also reaches super.
                    int previousPosition = currentPosition - 1;
                    packetList.setSelectedPosition(previousPosition);
                    focusPosition(previousPosition);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // With currentValue RESTORE the list is hidden, so right does nothing here.
                    if (currentValue == PacketsActivity.RESTORE)
                        break;
                    // Right is clamped to the last real item before the trailing spacer. For
                    // example, with packets.length 4 and currentPosition 2, nextPosition 3 is not
                    // below 2, so it becomes 2.
                    int nextPosition = currentPosition + 1;
                    if (nextPosition >= (packets.length - 2))
                        nextPosition = packets.length - 2;
                    Log.i(TAG, "currentPosition: " + currentPosition + " packets.length: " + packets.length);
                    Log.i(TAG, "currentPosition: " + nextPosition + " packets.length: " + packets.length);
                    focusPosition(nextPosition);
                    break;
            }
        }
        if (handled) return true;
        return super.dispatchKeyEvent(keyevent);
    }

    /**
     * Closes the list in two steps. show_back is sent at once. About 100 ms later, return_top is
     * sent with the current mode, the shared open flag is cleared, the overlay narrows to 640
     * scaled, and the adapter is told to redraw.
     */
    protected void goBack() {
        action("show_back", 1);
        new Handler().postDelayed(() -> {
            action("return_top", currentValue);
            Packet.isOpen = false;
            bgOver.getLayoutParams().width = GlobalVar.scaleVal(640);
            if (packetList.getVerticalGridView() != null) {
                packetList.getVerticalGridView().setVerticalSpacing(100);
            }
            packetList.getDataAdapter().notifyChangedData();
        }, 100);
    }

    /**
     * Finds the selected item's adapter index by its id. Returns -1 when no row has been selected
     * yet or the selection is not a DataObject.
     */
    public int getPosition() {
        if (currentRow != null && currentRow.getSelectedItem() instanceof DataObject) {
            DataObject obj = (DataObject) currentRow.getSelectedItem();
            return packetList.getDataAdapter().getPosition(obj.getId());
        } else
            return -1;
    }

    /**
     * Returns 0 before any data has been set.
     */
    public int count() {
        return packets != null ? packets.length : 0;
    }

    /**
     * Looks up the grid fragment and installs the selection and click listeners. Nothing is
     * installed if the fragment is detached or the grid is missing.
     */
    protected void setup() {
        if (getActivity() == null)
            return;
        packetList = (HorizontalGrid) getChildFragmentManager().findFragmentById(R.id.packetList);
        if (packetList == null) {
            return;
        }
        // Horizontal spacing starts at 8 scaled. Opening the list later raises it to 100.
        if (packetList.getVerticalGridView() != null)
            packetList.getVerticalGridView().setHorizontalSpacing(GlobalVar.scaleVal(8));
        // On each selection, the listener stores the item, the row and its adapter index. It
        // counts focus metrics and then dims the items before the selected one.
        packetList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObject)
                current = (DataObject) item;
            currentRow = rowViewHolder;
            position = getPosition();

            // Focus metrics and viewHolder are updated only when the item view itself has focus.
            if (itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                viewHolder = itemViewHolder;
                // Packet and subscription focus is counted on the packet list pages. A
                // Subscription reports its packet's id rather than its own id.
                if (Metrics.getCurrentPage().equals("packet_list") ||
                        Metrics.getCurrentPage().equals("packets") ||
                        Metrics.getCurrentPage().equals(keyPage)
                ) {
                    if (current instanceof Subscription) {
                        Metrics.event("focus_subscription", ((Subscription) current).packet.getId());
                    } else if (current instanceof PayProduct) {
                        Metrics.event("focus_packet", current.getId());
                    }
                }

                if (Metrics.getCurrentPage().equals("subscription_list")) {
                    if (current instanceof Purchase) {
                        Metrics.event("focus_packet", current.getId());
                    }
                }
            }

            // Items are renumbered in the same order as fixIndex. Each one whose number is below
            // position gets alpha 0.25, and the rest get 1. For example, with position 2, the
            // first two products are dimmed.
            if (packets != null) {
                int index = 0;
                for (DataObject obj : packets) {
                    ListRowPresenter.ViewHolder holder = (ListRowPresenter.ViewHolder) rowViewHolder;
                    // holder is the same for every item, so a null row holder skips the whole
                    // dimming pass.
                    if (holder == null)
                        continue;
                    if (obj instanceof PayProduct) {
                        PayProduct product = (PayProduct) obj;
                        product.index = index++;
                        RecyclerView.ViewHolder vh = holder.getGridView().findViewHolderForItemId(product.getId());
                        if (vh != null)
                            vh.itemView.setAlpha(product.index < position ? .25f : 1f);
                    }
                    if (obj instanceof Subscription) {
                        Subscription subscription = (Subscription) obj;
                        PayProduct packet = subscription.packet;
                        packet.index = index++;
                        RecyclerView.ViewHolder vh = holder.getGridView().findViewHolderForItemId(packet.getId());
                        if (vh != null)
                            vh.itemView.setAlpha(packet.index < position ? .25f : 1f);
                    }

                }
            }
        });
        // Clicks choose a named action from the item type. Paid actions that may need a PIN go
        // through payAccess first.
        packetList.setOnItemViewClickedListenerCustom((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObject) {
                current = (DataObject) item;
                if (current instanceof Purchase) {
                    String action = ((Purchase) item).getAction();
                    // can_subscribe is sent as pay_can_subscribe without the PIN check. Every
                    // other Purchase action is prefixed with pay_ and sent only after payAccess
                    // allows it.
                    if ("can_subscribe".equals(action)) {
                        Metrics.event("pay_purchase", current.getId(), "", "offer");
                        action("pay_" + action, ((Purchase) item).getId(), current);
                    } else {
                        payAccess(() -> action("pay_" + action, ((Purchase) item).getId(), current), false);
                    }
                }
                // Packet clicks go straight to pay_packet, with no PIN check.
                if(current instanceof Packet){
                    Metrics.event("pay_packet", current.getId(), "", "offer");
                    action("pay_packet", current.getId(), current);
                }
                // Promo subscriptions do nothing. A paused subscription that allows deletion, or
                // one that renews, goes to unsubscribe. A non-renewing subscription goes to
                // resubscribe. For example, renew false and not paused gives resubscribe.
                if (current instanceof Subscription) {
                    Subscription subscription = (Subscription) current;
                    payAccess(() -> {
                        if (!"promo".equals(subscription.type)) {
                            if (subscription.isPaused && (subscription.allowDeletePaused != null && subscription.allowDeletePaused)) {
                                action("unsubscribe", subscription.getId(), subscription);
                            } else {
                                if (subscription.renew) {
                                    action("unsubscribe", subscription.getId(), subscription);
                                } else {
                                    action("resubscribe", subscription.getId(), subscription);
                                }
                            }
                        }
                    }, false);
                }
            }
        });
        // Data given through setData before the view existed is bound here.
        if (packets != null) {
            init_data();
        }
    }

    /**
     * Runs callback at once when isAccess is true or payment needs no PIN. Otherwise it shows the
     * parental PIN check after 100 ms. Success calls back with isAccess true, which runs the
     * callback, and cancel sends pay_restore_focus.
     */
    protected void payAccess(Runnable callback, boolean isAccess) {
        if (!isAccess && ParentalSettings.payAccess()) {
            new Handler().postDelayed(() ->
                    ParentControl.parentControlCheck(
                            false,
                            "pay_password_dialog",
                            WinTools.getString(R.string.pincode_access_pay_description),
                            new ParentControlCallback() {
                                @Override
                                public void success() {
                                    payAccess(callback, true);
                                }

                                @Override
                                public void cancel() {
                                    call("pay_restore_focus", 0, null);
                                }
                            }
                    ), 100);
        } else
            callback.run();
    }

    /**
     * Shows the payment error text. A null message shows nothing.
     */
    protected void paymentError(Message message) {
        if (message != null) {
            ConfirmDialog dialog = BaseDialog.alert(getString(R.string.payment_error_title),
                    message.getMessage(),
                    getString(R.string.dialog_ok),
                    null);
            dialog.setShowError(true);
            dialog.show();
        }
    }

    /**
     * Shows the transaction status text, titled with the current product's name, or empty when
     * current is not a PayProduct. After the dialog it steps metrics back and gives focus to the
     * last focused item again.
     */
    protected void paymentSuccess(final PurchaseOffer.TransactionInfo info) {

        String title = "";
        if (current instanceof PayProduct) {
            title = ((PayProduct) current).name;
        }
        try {
            // Records id 0 when nothing is selected.
            Metrics.page("payment_success", current == null ? 0 : current.getId());
            BaseDialog.alert(title,
                    info.statusDescription,
                    getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(keyPage);
                            if (viewHolder != null)
                                viewHolder.view.requestFocus();
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(keyPage);
                            if (viewHolder != null)
                                viewHolder.view.requestFocus();
                        }
                    })
                    .setShowOk(true)
                    .show();
        } catch (IllegalStateException e) {
            // An IllegalStateException from building or showing the dialog is printed and skipped,
            // so the event handler goes on.
            e.printStackTrace();
        }
    }

    /**
     * Shows a generic success message titled with the packet name. It returns without recording
     * anything if the fragment is detached.
     */
    protected void paymentSuccess(final Packet packet) {
        if (getActivity() == null)
            return;
        Metrics.page("payment_success", packet.getId());
        BaseDialog.alert(packet.name,
                WinTools.getString(R.string.payment_success),
                WinTools.getString(R.string.dialog_ok),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        metricsBack(keyPage);
                    }

                    @Override
                    public void onCancel() {
                        metricsBack(keyPage);
                    }
                })
                .setShowOk(true)
                .show();

    }

    /**
     * Titled with the purchase type description, with the server's message as the body.
     */
    protected void paymentSuccess(final Purchase.UserPurchase purchase) {
        if(getActivity() == null) return;
            BaseDialog.alert(
                    purchase.purchaseType.description,
                    purchase.message,
                    WinTools.getString(R.string.dialog_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            metricsBack(keyPage);
                        }

                        @Override
                        public void onCancel() {
                            metricsBack(keyPage);
                        }
                    })
                    .setShowOk(true)
                    .show();
    }

    /**
     * Asks for confirmation and unsubscribes from the subscription's packet. Base tariffs get an
     * information-only dialog unless the unsubscribe_tariffs resource allows removing them.
     */
    protected void unsubscribe(@NonNull final Subscription subscription) {
        String pkgMessage = getString(R.string.packet_message_del);
        final String page = Metrics.getCurrentPage();
        Packet pkg = subscription.packet;
        // Fills the placeholders {packet}, {price}, {account} and {tarrifname} in the template and
        // removes <br/> tags. Spaces in the packet name are replaced with Constants.space.
        pkgMessage = pkgMessage
                .replace("{packet}", pkg.name.replace(" ", Constants.space))
                .replace("{price}", String.valueOf(pkg.price))
                .replace("{account}", Users.user.username)
                .replace("{tarrifname}", getString(pkg.base ? R.string.packet_tariff : R.string.packet_packet))
                .replace("<br/>", "");
        // For a base tariff that may not be removed, both buttons only step metrics back, and no
        // unsubscribe request is made.
        if (pkg.base && !getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            Metrics.page("payment_ok", pkg.getId());
            BaseDialog.confirm(
                            getString(R.string.packet_title_del).replace("{tarrifname}", getString(pkg.base ? R.string.packet_Tariff : R.string.packet_packet)),
                            getString(R.string.packet_title_del_now).replace("{tarrifname}", pkg.name),
                            getString(R.string.packet_unsubscribe_ok),
                            getString(R.string.packet_message_cancel),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    metricsBack(page);
                                }

                                @Override
                                public void onCancel() {
                                    metricsBack(page);
                                }
                            })
                    .show();
            return;
        }

        // Checked only after the tariff branch, so that branch shows its dialog even when
        // detached.
        if (getActivity() == null)
            return;
        Metrics.page("unsubscribe", pkg.getId());

        BaseDialog.confirm(
                        getString(R.string.packet_title_del)
                                .replace("{tarrifname}",
                                        getString(pkg.base ? R.string.packet_tariff : R.string.packet_packet).replace("<br />", "\n"
                                        )
                                ),
                        pkgMessage,
                        getString(R.string.packet_unsubscribe_ok),
                        getString(R.string.packet_message_cancel),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                // Unsubscribes by the packet id, while resubscribe sends the
                                // subscription id.
                                Users.unSubscribe(pkg.getId(), new Subscription.LoaderOne() {
                                    @Override
                                    public void onLoad(Subscription event) {
                                        // Tells the host to refresh before the result dialog
                                        // shows. onEvent handles this by refocusing after 500 ms.
                                        action("update_subscription", 0);
                                        Metrics.page("unsubscribe_ok", pkg.getId());
                                        String title = WinTools.getString(R.string.payment_ok_title);
                                        // The server message replaces the default title when it is
                                        // present and not empty.
                                        if (event != null && event.message != null && !event.message.isEmpty())
                                            title = event.message;
                                        BaseDialog.alert(
                                                        pkg.name,
                                                        title,
                                                        WinTools.getString(R.string.settings_payment_ok),
                                                new BaseDialog.ConfirmAction() {
                                                    @Override
                                                    public void onAccept() {
                                                        metricsBack(page);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        metricsBack(page);
                                                    }
                                                })
                                            .setShowOk(true)
                                            .show();

                                    }

                                    @Override
                                    public void onError(int code, @Nullable Message message) {
                                        Metrics.page("unsubscribe_error", pkg.getId());
                                                BaseDialog.alert(pkg.name,
                                                                message == null ? getString(R.string.payment_error_title) : message.getMessage(),
                                                                getString(R.string.settings_payment_ok),
                                                        new BaseDialog.ConfirmAction() {
                                                            @Override
                                                            public void onAccept() {
                                                                // The error branch returns to keyPage, while success
                                                                // and cancel return to the captured page.
                                                                metricsBack(keyPage);
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                metricsBack(keyPage);
                                                            }
                                                        })
                                            .setShowError(true)
                                            .show();

                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                metricsBack(page);
                            }
                        })
                .show();
    }


    /**
     * Asks for confirmation and calls Users.reSubscribe with the subscription id. Either result is
     * shown in an alert. Nothing happens if the fragment is detached.
     */
    protected void resubscribe(@NonNull final Subscription subscription) {
        if (getActivity() == null)
            return;

        final Packet pkg = subscription.packet;
        final String currentPage = Metrics.getCurrentPage();
        Metrics.page("resubscribe", pkg.getId());
        BaseDialog.confirm(
                        getString(R.string.packet_title_re).replace("{tarrifname}", getString(pkg.base ? R.string.packet_Tariff : R.string.packet_packet)),
                        getString(R.string.packet_message_re).replace("{tarrifname}", pkg.name),
                        getString(R.string.packet_message_ok),
                        getString(R.string.packet_message_cancel),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Users.reSubscribe(subscription.getId(), new Subscription.Loader() {
                                    @Override
                                    public void onLoad(@Nullable Subscription[] event) {
                                        // The refresh is requested before the detach check, so it
                                        // is sent even when no dialog can be shown.
                                        action("update_subscription", 0);
                                        if (getActivity() == null)
                                            return;
                                        Metrics.page("resubscribe_ok", pkg.getId());
                                                BaseDialog.alert(pkg.name,
                                                                getString(R.string.payment_success),
                                                                getString(R.string.settings_payment_ok),
                                                        new BaseDialog.ConfirmAction() {
                                                            @Override
                                                            public void onAccept() {
                                                                metricsBack(keyPage);
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                metricsBack(keyPage);
                                                            }
                                                        })
                                                .setShowOk(true)
                                                .show();
                                    }

                                    @Override
                                    public void onError(int code, @Nullable Message message) {
                                        Metrics.page("resubscribe_error", pkg.getId());
                                                BaseDialog.alert(getString(R.string.payment_error_title),
                                                                message == null ? "" : message.getMessage(),
                                                                getString(R.string.settings_payment_ok),
                                                        new BaseDialog.ConfirmAction() {
                                                            @Override
                                                            public void onAccept() {
                                                                metricsBack(keyPage);
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                metricsBack(keyPage);
                                                            }
                                                        })
                                                .setShowError(true)
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                metricsBack(currentPage);
                            }
                        })
                .show();
    }

    /**
     * Sets the metrics page that payment dialogs return to. The next next_settings event replaces
     * it.
     */
    public void setKeyPage(String keyPage) {
        this.keyPage = keyPage;
    }

    /**
     * Gives focus back to currentPosition after a subscription change, clamped to the last real
     * item. For example, with packets.length 5 and currentPosition 4, 4 is not below 4, so focus
     * goes to 3.
     */
    private void updateSubscription() {
        Log.i(TAG, "updateSubscription: " + currentPosition);
        int position = currentPosition;
        if (packets != null) {
            if (position >= (packets.length - 1))
                position = packets.length - 2;
            Activity activity = getActivity();
            if (activity != null) {
                int finalPosition = position;
                // Focus is moved on the UI thread, and only while an activity is attached.
                activity.runOnUiThread(() -> focusPosition(finalPosition));
            }
        }
    }

    @Override
    protected void onEvent(String event, long obj, Intent intent) {
        super.onEvent(event, obj, intent);
        switch (event) {
            case "next_settings":
            case "next_settings_value":
                // With currentValue RESTORE only the restore button exists, so focus goes to it and
                // the list is not opened.
                if (currentValue == PacketsActivity.RESTORE) {
                    action("restore_focus", 0);
                    restoreSubscription.requestFocus();
                    return;
                }

                Log.i(TAG, "next_settings: " + Packet.isOpen);
                // An event that arrives while the list is already open is ignored, so keyPage and
                // focus are kept.
                if (Packet.isOpen) {
                    return;
                }
                // currentValue SUBSCRIPTIONS tracks metrics as the subscription list. Every other value
                // counts as the packet list.
                keyPage = currentValue == PacketsActivity.SUBSCRIPTIONS ? "subscription_list" : "packet_list";
                Metrics.pageIndex(keyPage);
                // Opening doubles the overlay width to 1280 scaled. goBack narrows it to 640
                // again.
                bgOver.getLayoutParams().width = GlobalVar.scaleVal(640 * 2);
                Packet.isOpen = true;
                mMainView.requestFocus();
                if (packetList.getVerticalGridView() != null) {
                    packetList.getVerticalGridView().setHorizontalSpacing(100);
                    packetList.getVerticalGridView().setVerticalSpacing(100);
                    packetList.getDataAdapter().notifyChangedData();
                    packetList.getVerticalGridView().requestFocus();
                    // Each opening starts on the first item.
                    packetList.getVerticalGridView().setSelectedPosition(0);
                }
                break;
            case "payment_success":
                Log.i(TAG, "payment_success:" + Billing.offerDialog);
                if (packetList != null && packetList.getVerticalGridView() != null)
                    packetList.getVerticalGridView().requestFocus();
                // The payload type picks the success dialog. Any other payload, null included,
                // only steps metrics back.
                DataObject purchased = (DataObject) intent.getSerializableExtra("obj");
                Log.i(TAG, "payment_success:" + (purchased == null  ? "null" : purchased.getClass()));
                if (purchased instanceof PurchaseOffer.TransactionInfo)
                    paymentSuccess((PurchaseOffer.TransactionInfo) purchased);
                else if (purchased instanceof Packet) {
                    paymentSuccess((Packet) purchased);
                } else if (purchased instanceof Purchase.UserPurchase) {
                    paymentSuccess((Purchase.UserPurchase) purchased);
                } else
                    metricsBack(keyPage);
                break;
            case "on_activity_result":
                // Only a cancelled payment result steps metrics back. Other results are ignored.
                if (ActivityResult.payment_cancel.index() == obj) {
                    metricsBack(keyPage);
                }
                break;
            case "payment_error":
                paymentError((Message) intent.getSerializableExtra("obj"));
                break;
            case "select_packet":
                // Acts only when the adapter holds more than one item. The obj value is read as an
                // item id and turned into its adapter position.
                if (packetList.getDataAdapter().size() > 1) {
                    action("show_back", 2);
                    currentPosition = packetList.getDataAdapter().getPosition(obj);
                    // This checks and sets PayProduct.isOpen, while the rest of the class uses
                    // Packet.isOpen.
                    if (!PayProduct.isOpen) {
                        PayProduct.isOpen = true;
                        if (packetList.getVerticalGridView() != null) {
                            packetList.getVerticalGridView().setHorizontalSpacing(100);
                            packetList.getVerticalGridView().setVerticalSpacing(100);
                        }
                        packetList.getDataAdapter().notifyChangedData();
                    }
                }
                break;
            case "update_subscription":
                // The refocus waits 500 ms before running.
                new Handler().postDelayed(
                        () -> updateSubscription(),
                        500);
                break;
            case "pay_info":
            case "pay_can_disable_renew":
            case "pay_can_enable_renew":
            case "pay_can_change_period":
                // pay_info only records the event here. The three renew and period events open
                // their dialogs only when PacketPay is true, and a null product records nothing.
                PayProduct product = (PayProduct) intent.getSerializableExtra("obj");
                if (product != null) {
                    Metrics.event(event, product.getId());
                    if (PacketPay){
                        switch (event){
                            case "pay_can_enable_renew":
                                enableRenew(product);
                                break;
                            case "pay_can_disable_renew":
                                canDisableRenew(product);
                                break;
                            case "pay_can_change_period":
                                canChangePeriod(product);
                                break;
                        }
                    }
                }

                break;
            case "resubscribe":
                resubscribe((Subscription) intent.getSerializableExtra("obj"));
                break;
            case "unsubscribe":
                // A null payload is ignored for unsubscribe.
                Subscription subscription = (Subscription) intent.getSerializableExtra("obj");
                if (subscription != null)
                    unsubscribe(subscription);
                break;
            case "offer_cancel":
                metricsBack(keyPage);
                break;
        }

    }


    /**
     * Numbers products in list order, giving a Subscription's packet the next number. Items of
     * other types, such as the spacer, are skipped. For example, [Subscription, PayProduct,
     * WidthEmpty] gives 0 to the subscription's packet and 1 to the product.
     */
    protected void fixIndex() {
        int index = 0;
        for (DataObject obj : packets) {
            if (obj instanceof PayProduct)
                ((PayProduct) obj).index = index++;
            if (obj instanceof Subscription)
                ((Subscription) obj).packet.index = index++;
        }
    }

    /**
     * Replaces the list and switches between the grid and the restore view. In the grid case it
     * also stores the open flag, renumbers the items, toggles the empty label and binds the data
     * when the grid is ready.
     */
    public void setData(DataObject[] packets, int currentValue, boolean isOpen) {
        // Stored before the view check, so setup can bind it once the view exists.
        this.packets = packets;
        if(mMainView == null)
            return;
        // In RESTORE mode isOpen is not updated, fixIndex does not run and the grid data is not
        // rebound.
        if (currentValue == PacketsActivity.RESTORE) {
            this.currentValue = currentValue;
            mMainView.findViewById(R.id.packetList).setVisibility(View.GONE);
            mMainView.findViewById(R.id.restore_subscriptions).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.packetList).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.restore_subscriptions).setVisibility(View.GONE);
            this.isOpen = isOpen;
            Log.i(TAG, "setData: " + packets.length);
            this.currentValue = currentValue;
            fixIndex();
            // The empty label shows only for a zero-length array.
            if (emptyPacket != null)
                emptyPacket.setVisibility(packets.length == 0 ? View.VISIBLE : View.GONE);
            else
                Log.i(TAG, "emptyPacket: null");
            if (packetList != null) {
                init_data();
            } else
                Log.i(TAG, "packetList: null");
        }
    }

    /**
     * Binds packets to the grid in the open or closed layout. When the list opens with the
     * selection at or past the last real item, it rebinds and reselects that item.
     */
    private void init_data() {
        Log.i(TAG, "packetList: " + packets.length + " isOpen: " + isOpen);
        if (isOpen) {
            bgOver.getLayoutParams().width = GlobalVar.scaleVal(640 * 2);
            Packet.isOpen = true;
        } else {
            bgOver.getLayoutParams().width = GlobalVar.scaleVal(640);
            // A closed list resets currentPosition to 0 and removes vertical spacing.
            currentPosition = 0;
            Packet.isOpen = false;
            packetList.getVerticalGridView().setVerticalSpacing(0);
        }
        if (isOpen) {
            packetList.getVerticalGridView().requestFocus();
        }
        // For example, with packets.length 5 and position 3, the selection is reapplied at 3. A
        // negative result, from an array of one or none, becomes 0.
        if (isOpen && position >= (packets.length - 2)) {
            int lastPosition = packets.length - 2;
            if (lastPosition < 0) lastPosition = 0;
            currentPosition = lastPosition;
            int finalPosition = lastPosition;
            // The adapter is cleared, refilled 10 ms later, and the selection task runs 100 ms
            // after the refill.
            packetList.getDataAdapter().setData(new WidthEmpty[]{});
            new Handler().postDelayed(() -> {
                packetList.getDataAdapter().setData(packets);
                Log.i(TAG, "packetList long: " + finalPosition);
                new Handler().postDelayed(() -> {
                    ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(finalPosition);
                    task.setSmoothScroll(false);
                    packetList.setSelectedPosition(0, false, task);
                    currentPosition = finalPosition;
                    focusPosition(finalPosition);
                }, 100);
            }, 10);
        } else
            packetList.getDataAdapter().setData(packets);
    }
}
