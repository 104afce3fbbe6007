/*
 * A list row for one printer, shown inside PrinterActivity. It displays the printer's address and
 * manufacturer-plus-name, and a select button toggles its selected state. Selecting the row
 * reveals a test-print control, which prints a sample receipt on a background thread while an icon
 * spins. The test job uses TEST_ORDER_HISTORY_ID, so Printer sends no status to the server.
 * SetPrinterItem must be called before the test print is used, and the context must be a
 * PrinterActivity.
 */
package com.galralor.restaurantapp.printing;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.PrinterActivity;
import com.galralor.restaurantapp.R;
import com.galralor.restaurantapp.ResourceMng;

public class PrinterView extends LinearLayout {
    /**
     * Null until SetPrinterItem is called; the test print dereferences it.
     */
    private Printer mPrinterItem;
    /**
     * Cast to PrinterActivity when selection changes and to Activity to return to the UI thread.
     */
    private Context mContext;
    private TextView mPrintConnectorTextView;
    private TextView mPrintNameTextView;
    private Boolean mIsSelected;

    public PrinterView(Context context) {
        super(context);

        mContext = context;
        // Inflating comes before Init because Init looks up the inflated child views.
        LayoutInflater.from(context).inflate(R.layout.layout_print_item, this);

        Init();
    }

    public PrinterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_print_item, this);

        Init();
    }

    /**
     * Every row starts unselected, with the copies section hidden and the test-print control
     * invisible.
     */
    private void Init() {
        SetInitialStrings();

        mIsSelected = false;

        mPrintConnectorTextView = findViewById(R.id.text_view_printer_conector);
        mPrintNameTextView = findViewById(R.id.text_view_printer_name);
        final LinearLayout copiesLayout = findViewById(R.id.layout_copies);
        final TextView selectButton = findViewById(R.id.text_view_select);
        final LinearLayout testPrintLayout = findViewById(R.id.layout_test_print);
        final TextView testPrintTextView = findViewById(R.id.text_view_test_print);
        final ImageView testPrintImageView = findViewById(R.id.image_view_test_print);
        final TextView nbOfCopiesTextView = findViewById(R.id.text_view_nb_of_copies);
        final LinearLayout nbOfCopiesLayout = findViewById(R.id.layout_nb_of_copies);

        // Only ever set to GONE in this class, here or on deselect.
        copiesLayout.setVisibility(GONE);

        // INVISIBLE keeps the control's space, so the row's layout does not shift when selection
        // toggles.
        testPrintLayout.setVisibility(INVISIBLE);

        selectButton.setText(ResourceMng.getInstance(mContext).getString(R.string.screen_printer_select, "screen_printer_select"));

        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is notified after every toggle through a cast that requires the
                // context to be a PrinterActivity.
                mIsSelected = !mIsSelected;

                if (mIsSelected) {
                    testPrintLayout.setVisibility(VISIBLE);
                    selectButton.setText(ResourceMng.getInstance(mContext).getString(R.string.screen_printer_unselect, "screen_printer_unselect"));
                } else {
                    // Deselecting hides both the copies section and the test-print control again.
                    copiesLayout.setVisibility(GONE);
                    testPrintLayout.setVisibility(INVISIBLE);
                    selectButton.setText(ResourceMng.getInstance(mContext).getString(R.string.screen_printer_select, "screen_printer_select"));
                }

                ((PrinterActivity) mContext).SelectPrinterUI();
            }
        });

        // print test page
        testPrintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is swapped for a spinning progress icon while the test print runs.
                testPrintTextView.setVisibility(GONE);

                testPrintImageView.setVisibility(VISIBLE);
                Animation progressAnimation = AnimationUtils.loadAnimation(mContext, R.anim.progress_indeterminate_anim);
                // Repeats forever until clearAnimation is called after printing.
                progressAnimation.setRepeatCount(Animation.INFINITE);
                testPrintImageView.startAnimation(progressAnimation);

                // Printer.print blocks for up to about 30 seconds, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The receipt's content is only the text of R.string.order.
                        Receipt r = new Receipt("dummy", "dummy");

                        String message = getResources().getString(R.string.order);
                        r.text = message;

                        Job job = new Job(r, mPrinterItem, Printer.TEST_ORDER_HISTORY_ID);

                        // The boolean result is ignored; Printer shows its own error dialog on
                        // failure.
                        mPrinterItem.print(job);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // View changes must run on the UI thread, so the label and icon
                                // are restored through runOnUiThread.
                                testPrintTextView.setVisibility(VISIBLE);
                                testPrintImageView.clearAnimation();
                                testPrintImageView.setVisibility(GONE);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Also fills the address and "MANUFACTURER name" labels, so it needs the views found by Init.
     */
    public void SetPrinterItem(final Printer mPrinterItem) {
        this.mPrinterItem = mPrinterItem;

        SetPrintGate(mPrinterItem.address);
        SetPrintName(mPrinterItem.manufacturer.toString() + " " + mPrinterItem.name);
    }

    public Printer GetPrinterItem() {
        return mPrinterItem;
    }

    private void SetPrintGate(String sPrintGate) {
        mPrintConnectorTextView.setText(sPrintGate);
    }

    private void SetPrintName(String sPrintName) {
        mPrintNameTextView.setText(sPrintName);
    }

    public Boolean IsSelected() {
        return mIsSelected;
    }

    /**
     * Init sets the select button's text again right after this.
     */
    private void SetInitialStrings() {
        ResourceMng resources = ResourceMng.getInstance(mContext);

        TextView nbOfCopiesTextView = findViewById(R.id.text_view_nb_copies);
        nbOfCopiesTextView.setText(resources.getString(R.string.screen_printer_default_number_of_copies, "screen_printer_default_number_of_copies"));

        TextView selectButton = findViewById(R.id.text_view_select);
        selectButton.setText(resources.getString(R.string.screen_printer_select, "screen_printer_select"));

        TextView testPrintTextView = findViewById(R.id.text_view_test_print);
        testPrintTextView.setText(resources.getString(R.string.screen_printer_test_print, "screen_printer_test_print"));
    }
}
