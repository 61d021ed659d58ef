/*
 * Backs a list view of Password entries, showing each row's getInfo text and a mask in place of
 * the secret. toggleItem decrypts a row's cipher with the key and IV given at construction and
 * shows the plain text, or masks it again; hideItem only masks. The shown state lives in the
 * cipher TextView's tag, where true means plain text is visible. getView resets the tag to false
 * whenever it binds a row, so a recycled row never carries a revealed value over.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class PasswordListAdapter extends BaseAdapter {

    /**
     * Shown in place of every password while it is hidden.
     */
    private final static String INVISIBLE_PASSWORD = "\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF";

    private final Context context;
    private int layoutResourceId;
    private int cipherViewResourceId;
    private int nameViewResourceId;
    /**
     * Must be the view-password key and IV that encrypted the ciphers; they are used only when a
     * row is revealed.
     */
    private byte[] key;
    private byte[] iv;
    private List<Password> passwords;

    public PasswordListAdapter(Context context, int layoutResourceId,
                               int cipherViewResourceId, int nameViewResourceId,
                               byte[] key, byte[] iv,
                               List<Password> passwords) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.cipherViewResourceId = cipherViewResourceId;
        this.nameViewResourceId = nameViewResourceId;
        this.key = key;
        this.iv = iv;
        // A null list becomes an empty one, so the list starts with zero rows.
        this.passwords = passwords == null
                ? new ArrayList<Password>()
                : passwords;
    }

    @Override
    public int getCount() {
        return passwords == null ? 0 : passwords.size();
    }

    /**
     * An out-of-range position returns null instead of throwing; getItem follows the same rule.
     */
    public Password getPassword(int position) {
        return passwords == null || position < 0 || position >= passwords.size() ?
                null : passwords.get(position);
    }

    @Override
    public Object getItem(int position) {
        return passwords == null || position < 0 || position >= passwords.size() ?
                null : passwords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with a password when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;

        if (convertView != null) {
            row = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Inflated without a parent, so the row's layout parameters are left to the list.
            row = inflater.inflate(layoutResourceId, null);
        }

        Password password = getPassword(position);
        if (password != null) {
            TextView tvCipher = row.findViewById(cipherViewResourceId);
            TextView tvName = row.findViewById(nameViewResourceId);
            if (tvCipher != null) {
                // Rebinding always hides the row, whatever it showed before recycling.
                tvCipher.setTag(false);
                tvCipher.setText(INVISIBLE_PASSWORD);
            }

            if (tvName != null) {
                tvName.setText(password.getInfo(context));
            }
        }

        return row;
    }

    public void toggleItem(View row, int position)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        if (row != null) {
            TextView tvCipher = row.findViewById(cipherViewResourceId);
            Password password = getPassword(position);
            if (tvCipher != null && password != null) {
                Object tag = tvCipher.getTag();
                // A missing tag counts as hidden, so the first toggle on a row reveals it.
                if (tag != null && (boolean) tag) {
                    tvCipher.setText(INVISIBLE_PASSWORD);
                    tvCipher.setTag(false);
                } else {
                    // Decrypts on every reveal and keeps the plain text only in the TextView. If
                    // decryption throws, the text and tag are left as they were.
                    tvCipher.setText(
                            PasswordUtil.decrypt(
                                    password.getCipher(),
                                    key,
                                    iv
                            )
                    );
                    tvCipher.setTag(true);
                }
            }
        }
    }

    public void hideItem(View row, int position)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        if (row != null) {
            TextView tvCipher = row.findViewById(cipherViewResourceId);
            Password password = getPassword(position);
            if (tvCipher != null && password != null) {
                Object tag = tvCipher.getTag();
                // Rows that are already hidden are left untouched, and nothing is decrypted here.
                if (tag != null && (boolean) tag) {
                    tvCipher.setText(INVISIBLE_PASSWORD);
                    tvCipher.setTag(false);
                }
            }
        }
    }
}
