/*
 * Collects fourteen required child views of a ConstraintLayout search screen into public final
 * fields, among them an input field, two lists and several buttons. bind resolves them one id at a
 * time in a fixed order and builds the object only when every lookup is non-null. The first null
 * leaves id at that view, and it becomes a NullPointerException carrying its resource name. The
 * ids are drawn from more than one R class.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

/**
 * Nothing in the class reads or changes any view; it only holds references.
 */
public final class SearchPanelBinding {
    /**
     * The rootView from bind, cast. It is a separate reference from the four ConstraintLayout
     * children found by id.
     */
    public final ConstraintLayout root;
    public final ConstraintLayout emptyArea;
    public final ConstraintLayout searchLayout;
    public final ConstraintLayout searchContainer;
    public final ConstraintLayout searchTabLayout;
    public final ConstraintLayout topBar;
    /**
     * The one EditText; the binding keeps no text state, so typed input is read from this view
     * directly.
     */
    public final EditText searchInput;
    public final ImageView backButton;
    public final ImageView clearButton;
    public final ImageView editSearchButton;
    public final ImageView emptyImage;
    public final RecyclerView searchList;
    public final RecyclerView tutorialList;
    public final TextView cancelText;
    public final TextView tipText;

    /**
     * No null checks. With fifteen parameters and five ConstraintLayouts in a row, argument order
     * must match field order exactly.
     */
    public SearchPanelBinding(ConstraintLayout root, ConstraintLayout emptyArea, ConstraintLayout searchLayout,
            ConstraintLayout searchContainer, ConstraintLayout searchTabLayout, ConstraintLayout topBar,
            EditText searchInput, ImageView backButton, ImageView clearButton, ImageView editSearchButton,
            ImageView emptyImage, RecyclerView searchList, RecyclerView tutorialList, TextView cancelText,
            TextView tipText) {
        this.root = root;
        this.emptyArea = emptyArea;
        this.searchLayout = searchLayout;
        this.searchContainer = searchContainer;
        this.searchTabLayout = searchTabLayout;
        this.topBar = topBar;
        this.searchInput = searchInput;
        this.backButton = backButton;
        this.clearButton = clearButton;
        this.editSearchButton = editSearchButton;
        this.emptyImage = emptyImage;
        this.searchList = searchList;
        this.tutorialList = tutorialList;
        this.cancelText = cancelText;
        this.tipText = tipText;
    }

    /**
     * A null rootView throws at the first findViewById, before any id message. A root whose layout
     * lacks clEmptyArea fails on that id first.
     */
    public static SearchPanelBinding bind(View rootView) {
        // Assigned as the first statement of the block, so it is definitely set when control falls
        // past the block to build the message.
        int id;
        missingId: {
            id = R.id.clEmptyArea;
            // The order of checks fixes which id is reported: with clSearch and tv_tip both
            // absent, the message names clSearch.
            ConstraintLayout emptyArea = (ConstraintLayout) rootView.findViewById(R.id.clEmptyArea);
            if (emptyArea != null) {
                id = R.id.clSearch;
                ConstraintLayout searchLayout = (ConstraintLayout) rootView.findViewById(R.id.clSearch);
                if (searchLayout != null) {
                    id = R.id.cl_search_container;
                    ConstraintLayout searchContainer = (ConstraintLayout) rootView.findViewById(R.id.cl_search_container);
                    if (searchContainer != null) {
                        id = R.id.cl_search_tab;
                        ConstraintLayout searchTabLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_search_tab);
                        if (searchTabLayout != null) {
                            // This id comes from com.prilaren.album.R, not the app's R, so the
                            // layout must declare the top bar with that id. The error message will
                            // show that library's resource name.
                            id = com.prilaren.album.R.id.clTopBar;
                            ConstraintLayout topBar = (ConstraintLayout) rootView.findViewById(com.prilaren.album.R.id.clTopBar);
                            if (topBar != null) {
                                id = R.id.et_search;
                                // An EditText cast, so a plain TextView under et_search would
                                // throw ClassCastException.
                                EditText searchInput = (EditText) rootView.findViewById(R.id.et_search);
                                if (searchInput != null) {
                                    // The back and cancel ids come from com.weltetec.moledetect.R. The
                                    // layout must declare these views with those ids, not app ids
                                    // of the same entry name.
                                    id = com.weltetec.moledetect.R.id.iv_back;
                                    ImageView backButton = (ImageView) rootView.findViewById(com.weltetec.moledetect.R.id.iv_back);
                                    if (backButton != null) {
                                        id = R.id.iv_clear;
                                        // iv_clear and iv_edit_search come from the app's R again,
                                        // so neighbouring views in the layout mix ids from
                                        // different R classes.
                                        ImageView clearButton = (ImageView) rootView.findViewById(R.id.iv_clear);
                                        if (clearButton != null) {
                                            id = R.id.iv_edit_search;
                                            ImageView editSearchButton = (ImageView) rootView.findViewById(R.id.iv_edit_search);
                                            if (editSearchButton != null) {
                                                id = R.id.ivEmpty;
                                                ImageView emptyImage = (ImageView) rootView.findViewById(R.id.ivEmpty);
                                                if (emptyImage != null) {
                                                    id = R.id.rv_search;
                                                    // searchList and tutorialList are plain RecyclerView
                                                    // casts, so any RecyclerView subclass also satisfies
                                                    // them.
                                                    RecyclerView searchList = (RecyclerView) rootView.findViewById(R.id.rv_search);
                                                    if (searchList != null) {
                                                        id = R.id.rv_tutorial;
                                                        RecyclerView tutorialList = (RecyclerView) rootView.findViewById(R.id.rv_tutorial);
                                                        if (tutorialList != null) {
                                                            // Looked up late, so a missing tv_cancel is reported
                                                            // only when every earlier view exists.
                                                            id = com.weltetec.moledetect.R.id.tv_cancel;
                                                            TextView cancelText = (TextView) rootView.findViewById(com.weltetec.moledetect.R.id.tv_cancel);
                                                            if (cancelText != null) {
                                                                id = R.id.tv_tip;
                                                                TextView tipText = (TextView) rootView.findViewById(R.id.tv_tip);
                                                                if (tipText != null) {
                                                                    // Reached only after fourteen successful lookups.
                                                                    // The root cast here throws ClassCastException for a
                                                                    // root of another type, and it does so after all
                                                                    // lookups, not before.
                                                                    return new SearchPanelBinding((ConstraintLayout) rootView, emptyArea, searchLayout,
                                                                            searchContainer, searchTabLayout, topBar, searchInput, backButton, clearButton,
                                                                            editSearchButton, emptyImage, searchList, tutorialList, cancelText, tipText);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName resolves id through the root's resources, giving a package-qualified
        // name ending in id/tv_tip, for example. It throws Resources.NotFoundException if the id
        // is unknown there.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
