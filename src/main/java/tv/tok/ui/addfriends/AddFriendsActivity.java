/*
 * Shows device contacts and server-side user matches, and lets the user invite or befriend them.
 * Each edit in the toolbar search field runs filterContacts. It stores the lowercase query and its
 * terms, narrows or drops the earlier server matches, starts a server search from three characters
 * and restarts the contacts loader. The loader builds its query from the shared terms. Every
 * result, from the loader or the searcher, goes to the adapter together with the current matches,
 * cursor and query. Adapter clicks open dialogs that send a friend request, add an email, or start
 * a mail or SMS invitation.
 */
package tv.tok.ui.addfriends;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.permission.PermissionHelper;
import tv.tok.search.ContactSearcher;
import tv.tok.util.KeyboardUtils;
import tv.tok.xmpp.TokTvClient;

public class AddFriendsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AddFriendsAdapter.Listener {
    /**
     * Distinct lowercase words of the query; onCreateLoader reads them, so they must be set before
     * the loader is restarted.
     */
    private final List<String> queryTerms = new ArrayList<>();
    /**
     * Lowercased, trimmed search text, or null when the field is empty; server results are applied
     * only when their query equals it.
     */
    String query; // search query text
    /**
     * Latest server matches for the query, or null when there are none; the callback classes in
     * this package also read and replace it.
     */
    ContactSearcher.UserItem[] matchedContacts;
    AddFriendsAdapter contactsAdapter;
    /**
     * Most recent cursor from the contacts loader, kept so that server-side updates can pass it to
     * the adapter again; null after a loader reset.
     */
    Cursor contactsCursor;
    private ContactSearcher contactSearcher;
    /**
     * Set only while the search view is shown; closeSearchView sets it back to null.
     */
    private EditText searchField;

    public AddFriendsActivity() {
        super(R.layout.toktv_activity_addfriends);
    }

    /**
     * Replaces the toolbar actions with a single search action that opens the search view; it also
     * restores the toolbar after search closes.
     */
    private void addSearchAction() {
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(R.drawable.toktv_action_search, R.string.toktv_action_search, true, new ReadyCallback() {
            @Override
            public void onReady() {
                showSearchView();
            }
        }));
        setActionItems(items);
    }

    /**
     * Swaps the toolbar for a search field whose every edit refilters the list, and replaces the
     * actions with one that clears the field.
     */
    @SuppressLint("InflateParams")
    private void showSearchView() {
        // view
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
        searchField = view.findViewById(R.id.toktv_action_search_et);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so "ann " and "ann" are the same query, and input of only spaces counts
                // as empty.
                filterContacts(s.toString().trim());
            }
        });
        setToolbarView(view);
        // closeSearchView is registered as the ready callback and unregistered again when it runs.
        setReadyCallback(new ReadyCallback() {
            @Override
            public void onReady() {
                closeSearchView();
            }
        });

        // clear button in search field
        List<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(R.drawable.toktv_action_clear, R.string.toktv_action_clear, true, new ReadyCallback() {
            @Override
            public void onReady() {
                // Clearing goes through afterTextChanged, so filterContacts("") resets the query
                // and reloads all contacts.
                searchField.setText("");
            }
        }));
        setActionItems(items);

        // request focus and activate keyboard
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main handler so focus and keyboard are requested after the current
                // message, once the new toolbar view is in place.
                searchField.requestFocus();
                KeyboardUtils.showKeyboard(searchField);
            }
        });
    }

    /**
     * Undoes showSearchView: hides the keyboard while the field still exists, drops the field
     * reference, removes the toolbar view and ready callback, restores the search action and
     * resets the filter so all contacts load again.
     */
    private void closeSearchView() {
        if (searchField != null) {
            KeyboardUtils.hideKeyboard(searchField);
            searchField = null;
        }
        setReadyCallback(null);
        setToolbarView(null);
        addSearchAction();
        filterContacts(null);
    }

    /**
     * Empty or null input clears the query, terms and matches and reloads all contacts. A query
     * that differs from the stored one, ignoring case, is lowercased and split into terms. The
     * earlier server matches are then kept, narrowed or dropped, a server search runs from three
     * characters, and the loader restarts.
     */
    private void filterContacts(String query) {
        // if query string is empty
        if (query == null || query.length() == 0) {

            // clear query string and stop previously running queries
            this.query = null;
            queryTerms.clear();
            if (matchedContacts != null) {
                matchedContacts = null;
                // The adapter is refreshed here only if there were matches to remove; the loader
                // restart below refreshes it again with the new cursor once it finishes.
                contactsAdapter.update(null, contactsCursor, this.query);
            }

            // start query of all contacts
            restartContactsLoader();

        }
        // else, if the new query strings differs from the previous
        else if (!query.equalsIgnoreCase(this.query)) {

            // keep reference to previous query
            String previousQuery = this.query;

            // store query string and its terms in query terms
            this.query = query.toLowerCase();
            this.queryTerms.clear();
            // Splits on single whitespace characters and keeps each term once, e.g. "ann lee ann"
            // gives ["ann","lee"]. Two spaces in a row yield an empty term, whose pattern "%%" in
            // onCreateLoader matches every name.
            for (String s : this.query.split("\\s")) {
                s = s.toLowerCase();
                if (!queryTerms.contains(s)) {
                    queryTerms.add(s);
                }
            }

            // if there is previously matched lists of contacts
            if (matchedContacts != null && previousQuery != null) {

                // if query has become shorter
                if (previousQuery.length() > this.query.length()) {

                    // if no longer subquery of previous query
                    if (!previousQuery.startsWith(this.query)) {

                        // forget about previous list of contacts
                        matchedContacts = null;
                        // Shorter and not a prefix of the old query, e.g. "anna" to "bob": the old
                        // matches no longer apply. A shorter prefix, e.g. "anna" to "ann", keeps
                        // the old list unchanged until the new search returns.
                        contactsAdapter.update(null, contactsCursor, this.query);

                    }

                }
                // else, query has not become shorter
                else {

                    // filter away non-matches from most recent list
                    List<ContactSearcher.UserItem> filtered = new ArrayList<>();
                    // Same length or longer: each match must contain the whole query, e.g. going
                    // from "ann" to "anne" keeps "Anne Lee" and drops "Hanna". Names are compared
                    // lowercased, and items without a name are dropped.
                    for (ContactSearcher.UserItem item : matchedContacts) {
                        if (item.getName() != null) {
                            if (item.getName().toLowerCase().contains(this.query)) {
                                filtered.add(item);
                            }
                        }
                    }
                    if (filtered.size() > 0) {
                        matchedContacts = filtered.toArray(new ContactSearcher.UserItem[filtered.size()]);
                    } else {
                        // An empty result is stored as null, the same as no matches.
                        matchedContacts = null;
                    }
                    contactsAdapter.update(matchedContacts, contactsCursor, this.query);

                }

            }

            // start query if there are more than two (2) characters in total
            if (this.query.length() >= 3) {
                // Results arrive in the listener set up in onCreate and are used only if this
                // query is still current by then.
                contactSearcher.search(this.query);
            }

            // query contacts on device
            restartContactsLoader();

        }
    }

    private void restartContactsLoader() {
        if (PermissionHelper.hasPermission(this, android.Manifest.permission.READ_CONTACTS)) {
            // Loader id 0 is the only loader; restarting it makes onCreateLoader rebuild the
            // selection from the current terms. Without READ_CONTACTS nothing is reloaded.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void sendMail(String emails[], String subject, String body) {
        // create start string
        StringBuilder s = new StringBuilder();
        s.append("mailto:");
        if (emails != null) {
            for (int i = 0; i < emails.length; i++) {
                if (i > 0) {
                    s.append(',');
                }
                s.append('<').append(emails[i]).append('>');
            }
        }

        // start send intent
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(s.toString()));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app handles the intent, nothing happens and the user is not told.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void sendSms(String number) {
        // Opens an SMS app for the number with the invitation text, filled with the app name and
        // download URL, as the sms_body extra; does nothing if no app resolves it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
        intent.putExtra("sms_body", getString(R.string.toktv_invite_sms_text, getString(R.string.toktv_app_name), getString(R.string.toktv_app_download_url)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns the distinct phone numbers of one contact. Each normalized number is trimmed,
     * uppercased and formatted for the default locale's country, or formatted plainly before
     * Lollipop. Duplicates are removed after formatting, so two stored forms of one number show
     * once.
     */
    private List<String> getPhoneNumbers(String contactId) {
        List<String> phoneNumbers = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
        String[] args = {contactId};
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", args, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(1);
                    if (phone != null) {
                        phone = phone.trim().toUpperCase();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            phone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
                        } else {
                            phone = PhoneNumberUtils.formatNumber(phone);
                        }
                        if (!phoneNumbers.contains(phone)) {
                            phoneNumbers.add(phone);
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally even if reading fails; a null cursor yields an
                // empty list.
                cursor.close();
            }
        }
        return phoneNumbers;
    }

    private List<String> getEmailAddresses(String contactId) {
        List<String> emailAddresses = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA};
        String[] args = {contactId};
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", args, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(1);
                    if (email != null) {
                        email = email.trim().toLowerCase();
                        if (!emailAddresses.contains(email)) {
                            emailAddresses.add(email);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return emailAddresses;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If redirectIfNeeded returns true, the rest of setup is skipped.
        if (redirectIfNeeded()) {
            return;
        }

        // set up layout
        setToolbarTitle(R.string.toktv_addfriends_title);
        setHomeEnabled(true);
        addSearchAction();

        // create empty adapter and set as adapter for recycler view
        contactsAdapter = new AddFriendsAdapter();
        contactsAdapter.setListener(this);
        RecyclerView view = findViewById(R.id.toktv_list);
        view.setAdapter(contactsAdapter);

        // create contact searcher object and set up listener for all successfully completed searches
        contactSearcher = new ContactSearcher();
        contactSearcher.setListener(new ContactSearcher.SearchListener() {
            @Override
            public void onSearchCompleted(String query, ContactSearcher.UserItem[] items) {
                // Only results for the current query are applied; a late reply for an older query,
                // e.g. "ann" after the user typed "anna", is dropped. An empty or null result is
                // stored as null.
                if (query.equals(AddFriendsActivity.this.query)) {
                    matchedContacts = (items != null && items.length > 0) ? items : null;
                    contactsAdapter.update(matchedContacts, contactsCursor, AddFriendsActivity.this.query);
                }
            }
        });

        // load contacts from local phone contact storage
        if (PermissionHelper.hasPermission(this, android.Manifest.permission.READ_CONTACTS)) {
            // initLoader reuses an existing loader with id 0 if there is one;
            // restartContactsLoader later replaces it on each new query.
            getLoaderManager().initLoader(0, null, this);
        } else {
            // Without permission the adapter is still updated once, with the current state that
            // holds no cursor.
            contactsAdapter.update(matchedContacts, contactsCursor, query);

            // no permission granted to read contacts, must request permission
            PermissionHelper.requestContactsPermission(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // After a grant the loader is started and contacts are synced with the client;
                    // on denial nothing is loaded, and the list shows only server matches.
                    getLoaderManager().restartLoader(0, null, AddFriendsActivity.this);
                    TokTvClient.getInstance().syncContacts();
                }

                @Override
                public void onDenied() {
                    // permission denied
                }
            });
        }

        // track screen view
        TokTvAnalyticsHelper.trackScreenView(this, "Add Friends");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads id, display name and thumbnail of contacts that have a phone number and are not
        // the user's own profile, sorted by display name. Each query term adds one LIKE condition,
        // so all terms must appear: terms ["ann","lee"] give two "LIKE ?" clauses with args
        // "%ann%" and "%lee%".
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.IS_USER_PROFILE + " = 0";
        String[] selectionArgs = null;
        int count = queryTerms.size();
        if (count > 0) {
            selectionArgs = new String[count];
            for (int i = 0; i < count; i++) {
                selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                selectionArgs[i] = "%"+queryTerms.get(i)+"%";
            }
        }
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // pass loaded cursor to adapter
        contactsCursor = cursor;
        // The cursor is stored so that later server results can be shown with it.
        contactsAdapter.update(matchedContacts, cursor, query);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // remove cursor from adapter
        contactsCursor = null;
        // The old cursor is no longer usable after a reset, so the adapter gets null instead.
        contactsAdapter.update(matchedContacts, null, query);
    }

    @Override
    public void onUserClick(String email, String name) {
        // Asks the user to confirm a friend request to a found user; the yes button hands the
        // email to FriendRequestListener, which looks up the user and sends the request.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        builder.setTitle(getString(R.string.toktv_addfriends_friendshiprequest_dialog_title));
        builder.setMessage(getString(R.string.toktv_addfriends_friendshiprequest_dialog_message, name));
        builder.setPositiveButton(getString(android.R.string.yes), new FriendRequestListener(this, email));
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onContactClick(final String contactId, String contactName) {
        // Offers every email address, and phone numbers only on devices with telephony, in one
        // list with the emails first; if the list is empty a toast is shown and nothing else
        // happens.
        final List<String> emails = getEmailAddresses(contactId);
        final List<String> phones = getPhoneNumbers(contactId);

        // both email addresses and optionally phone numbers are choices
        final List<String> contacts = new ArrayList<>();
        contacts.addAll(emails);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            contacts.addAll(phones);
        }

        // if there is no email address to choose between
        if (contacts.size() == 0) {
            Toast.makeText(this, R.string.toktv_addfriends_invitecontact_noemail, Toast.LENGTH_LONG).show();
            return;
        }

        // dialog for choosing email address (and send email)
        final int[] selected = {0};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        alertDialogBuilder.setTitle(getString(R.string.toktv_addfriends_invitecontact_dialog_title, contactName));
        alertDialogBuilder.setSingleChoiceItems(contacts.toArray(new String[contacts.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selected[0] = i;
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.toktv_addfriends_invitecontact_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Positions below the number of emails pick an email and the rest pick a phone:
                // with 2 emails and 1 phone, index 1 adds the second email and index 2 texts the
                // phone.
                if (selected[0] >= 0 && selected[0] < emails.size()) {
                    onEmailClick(contacts.get(selected[0]));
                } else if (selected[0] >= emails.size() && selected[0] - emails.size() < phones.size()) {
                    sendSms(contacts.get(selected[0]));
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.show();
    }

    @Override
    public void onEmailClick(final String email) {
        // inform client about contact
        showProgress();
        TokTvClient.getInstance().addEmail(email, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void aVoid) {
                // notify user
                hideProgress();
                Toast.makeText(AddFriendsActivity.this, R.string.toktv_addfriends_emailadded, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                // create email body and send an mail invitation
                hideProgress();
                String subject = getString(R.string.toktv_invite_mail_subject, getString(R.string.toktv_app_name));
                String appName = getString(R.string.toktv_app_name);
                String appUrl = getString(R.string.toktv_app_download_url);
                String body = getString(R.string.toktv_invite_mail_body, appName, appUrl);
                sendMail(new String[]{email}, subject, body);
            }
        });
    }
}
