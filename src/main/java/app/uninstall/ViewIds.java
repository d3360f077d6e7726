package app.uninstall;

/**
 * @see R.id
 */
public final class ViewIds {
    // uninstall page
    public static final int root = R.id.uninstall_root;
    public static final int back = R.id.uninstall_back;
    public static final int exit = R.id.uninstall_exit;
    public static final int cancel = R.id.uninstall_cancel;
    public static final int problemList = R.id.uninstall_problem_list;
    // list items
    public static final int icon = R.id.uninstall_icon;
    public static final int title = R.id.uninstall_item_title;
    public static final int content = R.id.uninstall_item_content;
    public static final int actionButton = R.id.uninstall_action_button;
    // dialogs
    public static final int messageTitle = R.id.uninstall_message_title;
    public static final int messageContent = R.id.uninstall_message_content;
    public static final int firstButton = R.id.uninstall_first_button;
    public static final int secondButton = R.id.uninstall_second_button;
    public static final int closeButton = R.id.uninstall_close_button;
    public static final int appIcon = R.id.uninstall_app_icon;
    public static final int confirmButton = R.id.uninstall_confirm_button;
    public static final int cancelButton = R.id.uninstall_cancel_button;
    public static final int choiceTitle = R.id.uninstall_choice_title;
    public static final int choiceClose = R.id.uninstall_choice_close;
    public static final int choiceList = R.id.uninstall_choice_list;
    public static final int choiceSubmit = R.id.uninstall_choice_submit;
    public static final int inputContainer = R.id.uninstall_input_container;
    public static final int inputEdit = R.id.uninstall_input_edit;
    public static final int inputClear = R.id.uninstall_input_clear;
    public static final int inputSubmit = R.id.uninstall_input_submit;
    public static final int overlay = R.id.uninstall_overlay;
    public static final int cacheContainer = R.id.uninstall_cache_container;
    public static final int cacheButton = R.id.uninstall_cache_button;
    public static final int cacheIcon = R.id.uninstall_cache_icon;
    public static final int cacheSizeText = R.id.uninstall_cache_size_text;
    public static final int resourceButton = R.id.uninstall_resource_button;
    public static final int resourceIcon = R.id.uninstall_resource_icon;
    public static final int resourceSizeText = R.id.uninstall_resource_size_text;
}
