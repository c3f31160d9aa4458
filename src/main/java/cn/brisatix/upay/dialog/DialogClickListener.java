/*
 * Callback pair that UpayAlertDialog and TicketDialog call from their buttons.
 */
package cn.brisatix.upay.dialog;

public interface DialogClickListener {
    void onPosClick();
    void onNegClick();
}
