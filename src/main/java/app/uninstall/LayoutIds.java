package app.uninstall;

/**
 * @see R.layout
 */
public final class LayoutIds {
    public static final int activityUninstall = R.layout.uninstall_activity;
    public static final int problemItem = R.layout.uninstall_item_problem;
    public static final int choiceItem = R.layout.uninstall_item_choice;
    public static final int confirmDialog = R.layout.uninstall_dialog_confirm;
    public static final int dialogChoice = R.layout.uninstall_dialog_choice;
    public static final int dialogInput = R.layout.uninstall_dialog_input;
    public static final int dialogMessage = R.layout.uninstall_dialog_message;
    public static final int resultDialog = R.layout.uninstall_dialog_result;
    public static final int sizeDialog = R.layout.uninstall_dialog_size;
}
