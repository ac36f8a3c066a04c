/*
 * Shows add-friend search results as one scrolling list of up to three blocks: matched users from
 * an array, device contacts read row by row from a cursor, and one entered e-mail address. update
 * stores the three sources, counts each block and requests a full rebind. getItemViewType,
 * userIndex and cursorPosition then turn a flat adapter position into a block and an index by
 * subtracting each earlier block's header and rows. onCreateViewHolder inflates a holder per view
 * type and onBindViewHolder fills it. Taps on a row's add button or on the e-mail row go to the
 * Listener with that row's id and name, or with the address.
 */
package tv.tok.ui.addfriends;

import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.tok.R;
import tv.tok.search.ContactSearcher.UserItem;
import tv.tok.util.StringUtils;
import tv.tok.view.InitialsView;
import tv.tok.view.WebImageView;

/**
 * List made of up to three blocks, each a section header followed by its rows:
 * users, device contacts, and a single e-mail row.
 */
class AddFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; each block has
     * a header type and a row type.
     */
    private static final int VIEWTYPE_USERS_SECTION = 0;
    private static final int VIEWTYPE_USERS_USER = 1;
    private static final int VIEWTYPE_CONTACTS_SECTION = 2;
    private static final int VIEWTYPE_CONTACTS_USER = 3;
    private static final int VIEWTYPE_EMAIL_SECTION = 4;
    private static final int VIEWTYPE_EMAIL_EMAIL = 5;
    /**
     * Total rows across all blocks, each non-empty block adding one header row; for 2 users, 3
     * contacts and an e-mail this is 3 + 4 + 2 = 9.
     */
    private int itemCount = 0;
    private int userCount = 0;
    private int contactCount = 0;
    /**
     * True when update got a non-null e-mail, which adds a header and one address row after the
     * contacts block.
     */
    private boolean hasEmail = false;
    private String email;
    private UserItem[] items;
    /**
     * Moved to the matching row each time a contact row is bound; this class never closes it.
     */
    private Cursor contactsCursor;
    /**
     * May be null; every click handler checks it at click time, so setting it after binding still
     * takes effect.
     */
    private Listener listener;

    // Maps an adapter position to an index in the users array, skipping the section header
    private int userIndex(int position) {
        // Users always start at position 0 when present, so positions 1..userCount map to indices
        // 0..userCount-1; position 2, for example, gives index 1.
        if (userCount > 0 && position <= userCount)
            return position - 1;
        return -1;
    }

    // Maps an adapter position to a row of the contacts cursor, skipping the users block and the section header
    private int cursorPosition(int position) {
        if (contactCount > 0) {
            // Drop the users header and its rows so that 0 becomes the contacts header; with 2
            // users, position 5 becomes 2 and maps to cursor row 1.
            if (userCount > 0)
                position = position - 1 - userCount;
            if (position <= contactCount)
                return position - 1;
        }
        return -1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Recounts every block from scratch on each call. A null or empty array or an empty cursor
     * contributes no header at all, while any non-null e-mail, even an empty one, adds its two
     * rows.
     */
    void update(UserItem[] items, Cursor contactsCursor, String email) {
        this.items = items;
        this.contactsCursor = contactsCursor;
        this.email = email;
        itemCount = userCount = contactCount = 0;
        if (items != null && items.length > 0) {
            userCount = items.length;
            if (userCount > 0)
                itemCount = itemCount + 1 + userCount;
        }
        if (contactsCursor != null) {
            contactCount = contactsCursor.getCount();
            if (contactCount > 0)
                itemCount = itemCount + 1 + contactCount;
        }
        if (email != null) {
            hasEmail = true;
            itemCount += 2;
        } else {
            hasEmail = false;
        }
        // Any row's position may have shifted, so the whole list is rebound rather than notified
        // item by item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the blocks in order, rebasing position to the start of each later block, where 0
        // is that block's header; with 2 users and 3 contacts, position 7 becomes 4, then 0, and
        // is the e-mail header.
        if (userCount > 0) {
            if (position <= userCount) {
                if (position == 0)
                    return VIEWTYPE_USERS_SECTION;
                return VIEWTYPE_USERS_USER;
            }
            position = position - 1 - userCount;
        }
        if (contactCount > 0) {
            if (position <= contactCount) {
                if (position == 0)
                    return VIEWTYPE_CONTACTS_SECTION;
                return VIEWTYPE_CONTACTS_USER;
            }
            position = position - 1 - contactCount;
        }
        if (hasEmail) {
            if (position == 0)
                return VIEWTYPE_EMAIL_SECTION;
            if (position == 1)
                return VIEWTYPE_EMAIL_EMAIL;
        }
        // Positions past the last block fall through to -1, which matches no holder type.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEWTYPE_USERS_SECTION) {
            return new UsersSectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_list__item_section, parent, false));
        } else if (viewType == VIEWTYPE_USERS_USER) {
            return new UserViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_activity_addfriends__item_user, parent, false));
        } else if (viewType == VIEWTYPE_CONTACTS_SECTION) {
            return new ContactsSectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_list__item_section, parent, false));
        } else if (viewType == VIEWTYPE_CONTACTS_USER) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_activity_addfriends__item_contact, parent, false));
        } else if (viewType == VIEWTYPE_EMAIL_SECTION) {
            return new EmailSectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_list__item_section, parent, false));
        } else if (viewType == VIEWTYPE_EMAIL_EMAIL) {
            return new EmailViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toktv_activity_addfriends__item_email, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class. A user or contact row shows its divider only when the
        // row before it has the same type, so the first row under each header has none, and
        // INVISIBLE keeps the row height unchanged. A section header shows its divider everywhere
        // except position 0, so only the contacts or e-mail header gets one, and only when a block
        // comes before it.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).divider.setVisibility((getItemViewType(position) == getItemViewType(position - 1))
                    ? View.VISIBLE : View.INVISIBLE);
            if (holder instanceof UserViewHolder) {
                final UserItem item = items[userIndex(position)];
                final String userId = item.getId();
                final String name = StringUtils.nullToEmpty(item.getName()).trim();
                final String pictureUrl = StringUtils.emptyToNull(item.getPictureUrl());
                final UserViewHolder userHolder = (UserViewHolder) holder;
                userHolder.displayName.setText(name);
                // Initials are shown first and stay until the picture reports a successful load,
                // so a slow or failed download still leaves a placeholder.
                userHolder.initials.setInitialsFrom(name);
                userHolder.initials.setVisibility(View.VISIBLE);
                if (pictureUrl != null) {
                    // On failure the picture is hidden and the initials stay visible; on success
                    // the initials are hidden.
                    userHolder.picture.setListener(new WebImageView.ImageLoadListener() {

                        @Override
                        public void onImageLoaded() {
                            userHolder.initials.setVisibility(View.GONE);
                        }

                        @Override
                        public void onImageFailed() {
                            userHolder.picture.setVisibility(View.GONE);
                        }
                    });
                    userHolder.picture.setImageUrl(pictureUrl);
                    userHolder.picture.setVisibility(View.VISIBLE);
                } else {
                    // No URL: clear any listener and bitmap left on this recycled holder by an
                    // earlier user.
                    userHolder.picture.setListener(null);
                    userHolder.picture.setImageBitmap(null);
                    userHolder.picture.setVisibility(View.GONE);
                }
                // Captures this row's id and trimmed name; a later rebind replaces the listener
                // together with them.
                userHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onUserClick(userId, name);
                        }
                    }
                });
            } else if (holder instanceof ContactViewHolder) {
                // Column 0 is read as the contact id, column 1 as the display name and column 2 as
                // a photo URI string.
                contactsCursor.moveToPosition(cursorPosition(position));
                final String contactId = contactsCursor.getString(0);
                final String contactName = StringUtils.nullToEmpty(contactsCursor.getString(1)).trim();
                Uri photoUri = null;
                // Any exception while reading or parsing the photo column leaves photoUri null, so
                // the row falls back to initials.
                try {
                    final String photoUrl = StringUtils.emptyToNull(contactsCursor.getString(2));
                    if (photoUrl != null)
                        photoUri = Uri.parse(photoUrl);
                } catch (Throwable ignored) {
                }
                final ContactViewHolder contactHolder = (ContactViewHolder) holder;
                contactHolder.displayName.setText(contactName);
                if (photoUri != null) {
                    // Clearing the initials keeps a recycled holder from retaining a previous
                    // contact's letters.
                    contactHolder.initials.setInitials(null);
                    contactHolder.initials.setVisibility(View.GONE);
                    contactHolder.picture.setImageURI(photoUri);
                    contactHolder.picture.setVisibility(View.VISIBLE);
                } else {
                    contactHolder.initials.setInitialsFrom(contactName);
                    contactHolder.initials.setVisibility(View.VISIBLE);
                    contactHolder.picture.setImageBitmap(null);
                    contactHolder.picture.setVisibility(View.GONE);
                }
                contactHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onContactClick(contactId, contactName);
                        }
                    }
                });
            }
        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        } else if (holder instanceof EmailViewHolder) {
            final EmailViewHolder emailHolder = (EmailViewHolder) holder;
            emailHolder.emailText.setText(email);
            // An address that fails validation is still shown, but with the alert visible and no
            // click handler, so onEmailClick only receives addresses that pass
            // StringUtils.isValidEmail.
            if (StringUtils.isValidEmail(email)) {
                emailHolder.alertText.setVisibility(View.INVISIBLE);
                emailHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEmailClick(email);
                        }
                    }
                });
            } else {
                emailHolder.alertText.setVisibility(View.VISIBLE);
                emailHolder.rootView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }


    /**
     * userName and contactName are the trimmed names shown in the tapped row.
     */
    public interface Listener {
        void onUserClick(String userId, String userName);
        void onContactClick(String contactId, String contactName);
        void onEmailClick(String email);
    }

    /**
     * Sets its title once at creation from the resource id each subclass passes, because a
     * holder's view type never changes.
     */
    private static abstract class SectionViewHolder extends RecyclerView.ViewHolder {

        private View divider;
        private SectionViewHolder(View v, int titleResId) {
            super(v);
            divider = v.findViewById(R.id.toktv_section_divider);
            ((TextView) v.findViewById(R.id.toktv_section_title)).setText(titleResId);
        }
    }

    private static class UsersSectionViewHolder extends SectionViewHolder {
        private UsersSectionViewHolder(View v) {
            super(v, R.string.toktv_addfriends_section_users);
        }
    }

    private static class ContactsSectionViewHolder extends SectionViewHolder {
        private ContactsSectionViewHolder(View v) {
            super(v, R.string.toktv_addfriends_section_contacts);
        }
    }

    private static class EmailSectionViewHolder extends SectionViewHolder {
        private EmailSectionViewHolder(View v) {
            super(v, R.string.toktv_addfriends_section_email);
        }
    }

    /**
     * Base of the user and contact row holders; onBindViewHolder sets its divider from the
     * previous row's view type.
     */
    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        private View divider;
        private BaseViewHolder(View v) {
            super(v);
            divider = v.findViewById(R.id.toktv_divider);
        }
    }

    private static class UserViewHolder extends BaseViewHolder {

        private InitialsView initials;
        private WebImageView picture;
        private TextView displayName;
        private View addButton;

        private UserViewHolder(View v) {
            super(v);
            initials = v.findViewById(R.id.toktv_initials);
            picture = v.findViewById(R.id.toktv_picture);
            displayName = v.findViewById(R.id.toktv_displayname);
            addButton = v.findViewById(R.id.toktv_action_addfriend);
        }
    }

    private static class ContactViewHolder extends BaseViewHolder {

        private InitialsView initials;
        private ImageView picture;
        private TextView displayName;
        private View addButton;

        private ContactViewHolder(View v) {
            super(v);
            initials = v.findViewById(R.id.toktv_initials);
            picture = v.findViewById(R.id.toktv_picture);
            displayName = v.findViewById(R.id.toktv_displayname);
            addButton = v.findViewById(R.id.toktv_action_addfriend);
        }
    }

    /**
     * Keeps the whole row as rootView because the entire row, not a button, is the tap target.
     */
    private static class EmailViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView emailText;
        private TextView alertText;

        private EmailViewHolder(View v) {
            super(v);

            rootView = v;
            emailText = v.findViewById(R.id.toktv_email);
            alertText = v.findViewById(R.id.toktv_alert);
        }

    }
}
