/*
 * Holds one encrypted password file in memory: the open and view password hash strings, a key and
 * IV derived from the open password, the view-password input mode, a description and the account
 * list. create validates its input and writes a new file, and open decrypts an existing file and
 * parses its XML into a new instance. save rebuilds the XML from the fields and encrypts it over
 * the file, but only while the changed flag is set, which the mutators raise. One static current
 * instance is installed by setCurrent, which refuses while another is set, and cleared by close
 * after saving. Ciphers inside accounts use a separate key from the view password, which
 * setViewPassword rotates.
 */
package cn.branenor.passwordguardian;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PasswordFile {

    private static final String TAG = "PasswordFile";

    /**
     * Written into the root's version attribute on every save; open does not read it back.
     */
    private static final String CURRENT_VERSION = "1.0";

    /**
     * Tag and attribute names of the saved XML. open throws when the root tag differs and treats a
     * file whose hash tags it cannot find as invalid, so renaming any of these makes existing
     * files unopenable.
     */
    private static final String ROOT_NODE_NAME = "r";
    private static final String OPEN_CIPHER_NODE_NAME = "o";
    private static final String VIEW_CIPHER_NODE_NAME = "v";
    private static final String DESCRIPTION_NODE_NAME = "d";
    private static final String ACCOUNTS_NODE_NAME = "l";
    private static final String VERSION_ATTR_NAME = "i";
    private static final String VP_INPUT_MODE_ATTR_NAME = "t";

    /**
     * With EVERY_TIME no view key is kept; with FIRST_TIME the key derived from the first accepted
     * view password is cached in viewKeyIV.
     */
    public static final int VP_INPUT_EVERY_TIME = 0;
    public static final int VP_INPUT_FIRST_TIME = 1;

    private String pathName;
    /**
     * Hash string of the open password, checked by open and setOpenPassword; openKey and openIV,
     * derived from the same password, encrypt the whole file in save.
     */
    private String openCipher;
    private byte[] openKey;
    private byte[] openIV;
    private String viewCipher;
    /**
     * Cached view key at index 0 and IV at index 1; null while the mode is EVERY_TIME or before
     * any view password has been given.
     */
    private byte[][] viewKeyIV;
    private int vpInputMode;
    private String description;
    private List<Account> accounts;
    /**
     * Set by every mutator in this class and cleared only by a successful save; save writes
     * nothing while it is false.
     */
    private boolean changed;

    /**
     * Null strings become "" and a null list becomes an empty one. viewKeyIV always starts null
     * and the mode starts as EVERY_TIME; open overwrites the mode afterwards.
     */
    private PasswordFile(String pathName, String openCipher,
                         byte[] openKey, byte[] openIV,
                         String viewCipher, String description,
                         List<Account> accounts) {
        this.pathName = pathName;
        this.openCipher = openCipher == null ? "" : openCipher;
        this.openKey = openKey;
        this.openIV = openIV;
        this.viewCipher = viewCipher == null ? "" : viewCipher;
        this.viewKeyIV = null;
        this.vpInputMode = VP_INPUT_EVERY_TIME;
        this.description = description == null ? "" : description;
        this.accounts = accounts == null ? new ArrayList<Account>() : accounts;
        this.changed = false;
    }

    /**
     * True unless a key is cached in FIRST_TIME mode, e.g. FIRST_TIME with viewKeyIV set gives
     * false and the caller can use getViewKeyIV instead of asking again.
     */
    public boolean needViewPassword() {
        return vpInputMode == VP_INPUT_EVERY_TIME || viewKeyIV == null;
    }

    public byte[][] getViewKeyIV() {
        return viewKeyIV;
    }

    /**
     * Derives the key and IV from the given password and returns them, caching them only outside
     * EVERY_TIME mode. A null or empty password returns null and leaves the cache alone. The
     * password is not compared with viewCipher here.
     */
    public byte[][] setViewKeyIV(String viewPassword, Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        byte[][] result = null;

        if (!StringUtil.isNullOrEmpty(viewPassword)) {
            result = PasswordUtil.getKeyIV(viewPassword, context);
            if (vpInputMode == VP_INPUT_EVERY_TIME) {
                viewKeyIV = null;
            } else {
                viewKeyIV = result;
            }
        }

        return result;
    }

    public int getVpInputMode() {
        return vpInputMode;
    }

    public void setVpInputMode(int vpInputMode) {
        // Out-of-range input, e.g. 5 or -1, is treated as EVERY_TIME.
        if (vpInputMode < VP_INPUT_EVERY_TIME || vpInputMode > VP_INPUT_FIRST_TIME) {
            vpInputMode = VP_INPUT_EVERY_TIME;
        }

        // Setting the current mode again does nothing and does not mark the file changed.
        // Switching to EVERY_TIME also drops the cached key.
        if (vpInputMode != this.vpInputMode) {
            this.vpInputMode = vpInputMode;
            if (this.vpInputMode == VP_INPUT_EVERY_TIME) {
                this.viewKeyIV = null;
            }
            this.changed = true;
        }
    }

    /**
     * Lets callers mark edits made through the list returned by getAccounts, since those bypass
     * the flag.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getPathName() {
        return pathName;
    }

    public String getFileName() {
        return FileUtil.getFileName(pathName);
    }

    public String getFileNameWithoutExt() {
        return FileUtil.getFileNameWithoutExt(pathName);
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        this.changed = true;
    }

    /**
     * Returns the live list, not a copy; adding or editing through it does not set changed.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Ids match case-insensitively and the first match wins; a null or empty id, or an empty list,
     * gives null.
     */
    public Account getAccount(String id) {
        if (!StringUtil.isNullOrEmpty(id) && accounts != null && accounts.size() > 0) {
            for (Account a : accounts) {
                if (a.getId().equalsIgnoreCase(id)) {
                    return a;
                }
            }
        }

        return null;
    }

    public boolean accountExists(String id) {
        return getAccount(id) != null;
    }

    /**
     * A null account is ignored. A duplicate id, compared case-insensitively, throws before the
     * list or flag is touched.
     */
    public void addAccount(Account account) {
        if (account != null) {
            if (accounts == null) {
                accounts = new ArrayList<>(16);
            }

            if (accountExists(account.getId())) {
                throw new IllegalArgumentException("account already exists.");
            }

            accounts.add(account);
            this.changed = true;
        }
    }

    /**
     * Removes only the first case-insensitive match; an unknown id changes nothing, not even the
     * flag.
     */
    public void removeAccount(String id) {
        if (!StringUtil.isNullOrEmpty(id) && accounts != null && accounts.size() > 0) {
            for (int i = 0; i < accounts.size(); i++) {
                if (id.equalsIgnoreCase(accounts.get(i).getId())) {
                    accounts.remove(i);
                    this.changed = true;
                    break;
                }
            }
        }
    }

    /**
     * An empty message from isViewPassword means the candidate has an acceptable form; only then
     * is it compared with the stored hash, and any exception from that comparison counts as a
     * mismatch.
     */
    public boolean checkViewPassword(String viewPassword, Context context) {
        boolean result = false;

        if (PasswordUtil.isViewPassword(viewPassword, context).length() <= 0) {
            try {
                result = PasswordUtil.checkPbkdf2(viewPassword, viewCipher);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Returns "" on success or a message: first the old password is verified, then an unchanged
     * password is rejected, then the new one is validated. Only memory changes here; the file is
     * re-encrypted with the new key and IV on the next save.
     */
    public String setOpenPassword(String oldPassword, String newPassword, Context context)
            throws InvalidKeySpecException, NoSuchAlgorithmException,
            UnsupportedEncodingException {
        String result;

        if (!PasswordUtil.checkPbkdf2(oldPassword, openCipher)) {
            result = context.getString(R.string.msg_invalid_old_password);
        } else if (oldPassword.equals(newPassword)) {
            result = context.getString(R.string.msg_old_password_equals_new);
        } else {
            result = PasswordUtil.isOpenPassword(newPassword, context);
            if (result.length() <= 0) {
                openCipher = PasswordUtil.encryptPbkdf2(newPassword);
                byte[][] keyIV = PasswordUtil.getKeyIV(newPassword, context);
                openKey = keyIV[0];
                openIV = keyIV[1];
                changed = true;
                result = "";
            }
        }

        return result;
    }

    /**
     * Follows the same checks and return convention as setOpenPassword. On success it also
     * re-encrypts every stored password cipher from the old view key to the new one, then replaces
     * the hash and, outside EVERY_TIME mode, the cached key.
     */
    public String setViewPassword(String oldPassword, String newPassword, Context context)
            throws InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException,
            IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchPaddingException {
        String result;

        if (!PasswordUtil.checkPbkdf2(oldPassword, viewCipher)) {
            result = context.getString(R.string.msg_invalid_old_password);
        } else if (oldPassword.equals(newPassword)) {
            result = context.getString(R.string.msg_old_password_equals_new);
        } else {
            result = PasswordUtil.isViewPassword(newPassword, context);
            if (result.length() <= 0) {
                // recipher password
                byte[][] newKeyIV = null;
                // Only passwords with a non-empty cipher are collected, so the keys are derived
                // only when there is something to re-encrypt.
                if (accounts.size() > 0) {
                    ArrayList<Password> passwords = new ArrayList<>(16);
                    for (Account account : accounts) {
                        for (Password password : account.getPasswords()) {
                            if (!StringUtil.isNullOrEmpty(password.getCipher())) {
                                passwords.add(password);
                            }
                        }
                    }

                    if (passwords.size() > 0) {
                        byte[][] oldKeyIV = PasswordUtil.getKeyIV(oldPassword, context);
                        newKeyIV = PasswordUtil.getKeyIV(newPassword, context);
                        // Each cipher is decrypted with the old view key and IV and re-encrypted
                        // with the new pair, in place on the Password objects.
                        for (Password password : passwords) {
                            password.setCipher(
                                    PasswordUtil.encrypt(
                                            PasswordUtil.decrypt(
                                                    password.getCipher(),
                                                    oldKeyIV[0],
                                                    oldKeyIV[1]
                                            ),
                                            newKeyIV[0],
                                            newKeyIV[1]
                                    )
                            );
                        }
                    }
                }

                // re-cipher view password
                viewCipher = PasswordUtil.encryptPbkdf2(newPassword);

                // update viewKeyIV
                if (vpInputMode != VP_INPUT_EVERY_TIME) {
                    // Reuses the key pair already derived for re-encryption when there was one,
                    // and derives it otherwise.
                    viewKeyIV = newKeyIV == null ? PasswordUtil.getKeyIV(newPassword, context) : newKeyIV;
                }

                changed = true;
                result = "";
            }
        }

        return result;
    }

    /**
     * Does nothing unless changed is set. It builds a DOM with the root, then the open hash, the
     * view hash with its mode attribute, the description and the accounts list. It then writes the
     * XML through AES/CBC/PKCS7Padding using openKey and openIV.
     */
    public void save(Context context)
            throws ParserConfigurationException, NoSuchPaddingException, InvalidKeyException,
            NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException,
            TransformerException {
        if (changed) {
            // An empty path throws before any file is opened.
            if (pathName == null || pathName.length() == 0) {
                throw new IllegalStateException(
                        context.getString(R.string.msg_no_file_path_name));
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.newDocument();
            doc.setXmlVersion("1.0");
            doc.setXmlStandalone(true);

            // create root node
            Element node = doc.createElement(ROOT_NODE_NAME);
            doc.appendChild(node);
            node.setAttribute(VERSION_ATTR_NAME, CURRENT_VERSION);

            // open password cipher
            node = doc.createElement(OPEN_CIPHER_NODE_NAME);
            node.setTextContent(openCipher);
            doc.getDocumentElement()
                    .appendChild(node);

            // view password cipher
            node = doc.createElement(VIEW_CIPHER_NODE_NAME);
            node.setTextContent(viewCipher);
            doc.getDocumentElement()
                    .appendChild(node);
            // The mode is stored as decimal text; open parses it back and falls back to EVERY_TIME
            // when that fails.
            node.setAttribute(VP_INPUT_MODE_ATTR_NAME, StringUtil.toString(getVpInputMode()));

            // description
            node = doc.createElement(DESCRIPTION_NODE_NAME);
            node.setTextContent(description == null ? "" : description);
            doc.getDocumentElement()
                    .appendChild(node);

            // accounts node
            node = doc.createElement(ACCOUNTS_NODE_NAME);
            doc.getDocumentElement()
                    .appendChild(node);

            // account list
            Element accountsNode = node;
            if (accounts != null) {
                for (Account account : accounts) {
                    // Each account serialises itself as a child element of the accounts node.
                    accountsNode.appendChild(account.toNode(accountsNode));
                }
            }

            // Same transformation as open, so a file saved with one key and IV decrypts only with
            // the same pair.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec key = new SecretKeySpec(openKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(openIV);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // Opened without append, so the previous encrypted content is replaced rather than
            // extended.
            FileOutputStream fileOutputStream = new FileOutputStream(pathName, false);
            CipherOutputStream cipherOutputStream;
            try {
                // If wrapping fails, nothing else owns the file stream yet, so it is closed here
                // before rethrowing.
                cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
            } catch (Exception e) {
                fileOutputStream.close();
                throw e;
            }

            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(cipherOutputStream);
                transformer.transform(domSource, streamResult);
            } finally {
                // Closing the cipher stream writes the final padded block and closes the file
                // stream beneath it.
                cipherOutputStream.close();
            }

            // Reached only after a successful write, so a save that throws keeps changed true and
            // can be retried.
            changed = false;
        }
    }

    /**
     * The single file open app-wide, shared through getCurrent.
     */
    private static PasswordFile current = null;

    public static PasswordFile getCurrent() {
        return current;
    }

    public static PasswordFile setCurrent(PasswordFile pf, Context context)
            throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            IOException, ParserConfigurationException, InvalidAlgorithmParameterException,
            TransformerException
    {
        // A second file cannot be installed until close has saved and cleared the first.
        if (current != null) {
            throw new IllegalStateException(
                    context.getString(R.string.msg_current_file_not_close)
            );
        }
        current = pf;
        return current;
    }

    /**
     * Requires a non-empty path to a file that does not exist yet and two passwords that pass
     * validation. It stores both hashes and the open key and IV, then saves at once, so the file
     * exists on return. The result is not made current.
     */
    public static PasswordFile create(String pathName, String openPassword, String viewPassword,
                                      String description, Context context)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, ParserConfigurationException, InvalidKeyException,
            TransformerException, InvalidKeySpecException {
        if (StringUtil.isNullOrEmpty(pathName)) {
            throw new IllegalArgumentException(context.getString(R.string.msg_no_file_path_name));
        }

        if (new File(pathName).exists()) {
            throw new IllegalArgumentException(context.getString(R.string.msg_file_already_exists));
        }

        String result;
        if ((result = PasswordUtil.isOpenPassword(openPassword, context)).length() > 0) {
            throw new IllegalArgumentException(result);
        }

        if ((result = PasswordUtil.isViewPassword(viewPassword, context)).length() > 0) {
            throw new IllegalArgumentException(result);
        }

        byte[][] keyIV = PasswordUtil.getKeyIV(openPassword, context);
        PasswordFile pf = new PasswordFile(pathName,
                PasswordUtil.encryptPbkdf2(openPassword), keyIV[0], keyIV[1],
                PasswordUtil.encryptPbkdf2(viewPassword), description, null);
        pf.changed = true;
        pf.save(context);

        return pf;
    }

    /**
     * Checks the path and the open password's form, derives the key and IV, and decrypts and
     * parses the file. It reads the tagged children, verifies the password against the stored
     * hash, then builds the account list. The returned instance is unchanged and not yet current.
     */
    public static PasswordFile open(String pathName, String openPassword, Context context)
            throws NoSuchAlgorithmException, IOException, InvalidKeySpecException,
            NoSuchPaddingException, ParserConfigurationException,
            InvalidAlgorithmParameterException, InvalidKeyException, SAXException {
        if (StringUtil.isNullOrEmpty(pathName)) {
            throw new IllegalArgumentException(context.getString(R.string.msg_no_file_path_name));
        }

        File file = new File(pathName);
        if (!file.exists()) {
            throw new IllegalStateException(
                    String.format(
                            Locale.getDefault(),
                            context.getString(R.string.msg_file_not_exists), file.getName()
                    )
            );
        }

        String result;
        if ((result = PasswordUtil.isOpenPassword(openPassword, context)).length() > 0) {
            throw new IllegalStateException(result);
        }

        // The key and IV come from the password alone. A wrong password usually makes decryption
        // or parsing fail, which is reported as an invalid file or password, and the hash check
        // below catches the rest.
        byte[][] openKeyIV = PasswordUtil.getKeyIV(openPassword, context);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec key = new SecretKeySpec(openKeyIV[0],
                "AES");
        IvParameterSpec iv = new IvParameterSpec(openKeyIV[1]);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        FileInputStream fileInputStream = new FileInputStream(file);
        CipherInputStream cipherInputStream;
        try {
            cipherInputStream = new CipherInputStream(fileInputStream, cipher);
        } catch (Exception e) {
            fileInputStream.close();
            throw e;
        }

        Document doc;
        try {
            // Any decryption or XML failure is reported with one message, since a wrong key and a
            // damaged file look the same here.
            doc = builder.parse(cipherInputStream);
        } catch (Exception e) {
            throw new IllegalStateException(
                    context.getString(R.string.msg_invalid_file_or_password), e
            );
        } finally {
            cipherInputStream.close();
        }
        Element node = doc.getDocumentElement();

        if (!node.getTagName().equals(ROOT_NODE_NAME)) {
            throw new IllegalStateException(context.getString(R.string.msg_invalid_file));
        }

        String description = null;
        String openCipher = null;
        String viewCipher = null;
        int vpInputMode = VP_INPUT_EVERY_TIME;
        NodeList accountsNodeList = null;
        NodeList childNodes = node.getChildNodes();
        // Only element children are read, matched by tag; unknown tags are skipped and a repeated
        // tag keeps its last value.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node = (Element) child;
                if (node.getTagName().equals(DESCRIPTION_NODE_NAME)) {
                    description = node.getTextContent();
                } else if (node.getTagName().equals(OPEN_CIPHER_NODE_NAME)) {
                    openCipher = node.getTextContent();
                } else if (node.getTagName().equals(VIEW_CIPHER_NODE_NAME)) {
                    viewCipher = node.getTextContent();
                    vpInputMode = VP_INPUT_EVERY_TIME;
                    try {
                        // A missing or non-numeric mode attribute leaves EVERY_TIME in place.
                        vpInputMode = Integer.parseInt(node.getAttribute(VP_INPUT_MODE_ATTR_NAME), 10);
                    } catch (Exception ignored) {}
                } else if (node.getTagName().equals(ACCOUNTS_NODE_NAME)) {
                    accountsNodeList = node.getChildNodes();
                }
            }
        }

        // Both hashes are required; a decrypted document without them counts as an invalid file.
        if (StringUtil.isNullOrEmpty(openCipher) || StringUtil.isNullOrEmpty(viewCipher)) {
            throw new IllegalStateException(context.getString(R.string.msg_invalid_file));
        }
        if (!PasswordUtil.checkPbkdf2(openPassword, openCipher)) {
            throw new IllegalStateException(context.getString(R.string.msg_invalid_password));
        }

        List<Account> accounts = new ArrayList<>();
        if (accountsNodeList != null && accountsNodeList.getLength() > 0) {
            for (int i = 0; i < accountsNodeList.getLength(); i++) {
                Node child = accountsNodeList.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Only element children of the accounts node are parsed, and entries for which
                    // fromNode returns null are dropped.
                    Account account = Account.fromNode(child);
                    if (account != null) {
                        accounts.add(account);
                    }
                }
            }
        }

        PasswordFile pf = new PasswordFile(pathName, openCipher,
                openKeyIV[0], openKeyIV[1], viewCipher, description, accounts);
        // Set after construction because the constructor always starts in EVERY_TIME; the field is
        // written directly, so changed stays false.
        pf.vpInputMode = vpInputMode;

        return pf;
    }

    /**
     * Saves the current file if it has changes, then clears it; with no current file this does
     * nothing.
     */
    public static void close(Context context) {
        if (current != null) {
            try {
                // save change; a file that cannot be saved stays current, with its changes
                current.save(context);
            } catch (Exception e) {
                // Checked save failures are rethrown unchecked with the same message.
                throw new IllegalStateException(e.getLocalizedMessage(), e);
            }
            current = null;
        }
    }
}
