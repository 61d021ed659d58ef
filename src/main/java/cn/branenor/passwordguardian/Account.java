/*
 * Holds one stored account: a required name, an optional login name, URL and description, and its
 * list of Password entries. Every constructor and setter path trims the text fields and turns null
 * into an empty string, so the getters never return null for them. toNode and fromNode map an
 * account to and from a DOM element tagged "s", whose children are tagged "n", "g", "u", "c" and
 * "w", with the passwords nested under "w". The id is not written to XML, so each account read by
 * fromNode gets a fresh random id.
 */
package cn.branenor.passwordguardian;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Account {
    /**
     * fromNode matches these exact tag names, so renaming one stops documents written with the old
     * name from loading.
     */
    private static final String NODE_NAME = "s";
    private static final String NAME_NODE_NAME = "n";
    private static final String LOGIN_NAME_NODE_NAME = "g";
    private static final String URL_NODE_NAME = "u";
    private static final String DESCRIPTION_NODE_NAME = "c";
    private static final String PASSWORDS_NODE_NAME = "w";

    /**
     * A random UUID set once for each construction; callers use it to find the account, but toNode
     * does not write it.
     */
    private String id;
    private String name;
    private String loginName;
    private String url;
    private String description;
    /**
     * Never null after construction or setPasswords; getPasswords returns this same list, so
     * changes made through it change the account.
     */
    private List<Password> passwords;

    public Account(String name, String loginName, String url, String description, List<Password> passwords) {
        if (StringUtil.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("name is null or empty");
        }
        this.id = UUID.randomUUID().toString();
        this.name = name.trim();
        this.loginName = loginName == null ? "" : loginName.trim();
        this.url = url == null ? "" : url.trim();
        this.description = description == null ? "" : description.trim();
        // A null list becomes an empty one; a supplied list is stored as given, not copied, so the
        // caller shares it with the account.
        this.passwords = passwords == null ? new ArrayList<Password>(2) : passwords;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("value is null or empty.");
        }

        this.name = value.trim();
    }

    public String getLoginName() {
        return this.loginName;
    }

    public void setLoginName(String value) {
        this.loginName = value == null ? "" : value.trim();
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value == null ? "" : value.trim();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String value) {
        this.description = value == null ? "" : value.trim();
    }

    public int getPasswordCount() {
        return this.passwords == null ? 0 : this.passwords.size();
    }

    public List<Password> getPasswords() {
        return this.passwords;
    }

    /**
     * A null or empty argument empties the current list in place instead of replacing it, so any
     * holder of the old list sees it cleared; a non-empty argument is stored by reference.
     */
    public void setPasswords(List<Password> passwords) {
        if (passwords == null || passwords.size() == 0) {
            if (this.passwords != null) {
                this.passwords.clear();
            } else {
                this.passwords = new ArrayList<>();
            }
        } else {
            this.passwords = passwords;
        }
    }

    /**
     * Joins the URL and description into a one-line summary. Example: URL "a.com" and description
     * "work" give "a.com", then the comma string resource, then "work"; with a null context the
     * two are joined with nothing between. If either part is empty the other is returned alone,
     * and that may itself be empty.
     */
    public String getInfo(Context context) {
        return StringUtil.isNullOrEmpty(this.description) ? this.url
            : StringUtil.isNullOrEmpty(this.url) ? this.description
            : String.format(Locale.getDefault(), "%s%s%s", this.url, context == null ? "" : context.getString(R.string.char_comma), this.description);
    }

    /**
     * Case-insensitive substring match over the name, login name, URL and description only;
     * password fields are not searched. A null or empty keyword matches every account.
     */
    public boolean contains(String keyword) {
        return StringUtil.isNullOrEmpty(keyword) || StringUtil.containsIgnoreCase(this.name, keyword) || StringUtil.containsIgnoreCase(this.loginName, keyword)
            || StringUtil.containsIgnoreCase(this.url, keyword) || StringUtil.containsIgnoreCase(this.description, keyword);
    }

    /**
     * Builds the element from the owner document of parent but does not attach it; the caller
     * appends the returned node. Children are added in this order: name, login name, URL,
     * description, then the password list.
     */
    public Node toNode(Node parent) {
        if (parent == null) {
            throw new NullPointerException("parent is null.");
        }

        final Document doc = parent.getOwnerDocument();
        final Node node = doc.createElement(NODE_NAME);
        final Node nameNode = doc.createElement(NAME_NODE_NAME);
        final Node loginNameNode = doc.createElement(LOGIN_NAME_NODE_NAME);
        final Node urlNode = doc.createElement(URL_NODE_NAME);
        final Node descriptionNode = doc.createElement(DESCRIPTION_NODE_NAME);
        final Node passwordsNode = doc.createElement(PASSWORDS_NODE_NAME);

        nameNode.setTextContent(name);
        loginNameNode.setTextContent(this.loginName);
        urlNode.setTextContent(this.url);
        descriptionNode.setTextContent(this.description);

        node.appendChild(nameNode);
        node.appendChild(loginNameNode);
        node.appendChild(urlNode);
        node.appendChild(descriptionNode);
        node.appendChild(passwordsNode);
        if (this.passwords != null) {
            for (Password p : this.passwords) {
                // Each password node is created from passwordsNode and appended here; null results
                // are dropped.
                Node passwordNode = p.toNode(passwordsNode);
                if (passwordNode != null) {
                    passwordsNode.appendChild(passwordNode);
                }
            }
        }

        return node;
    }

    /**
     * Returns null unless node is an element tagged "s" that has a non-empty "n" child. Unknown
     * child tags and non-element children such as whitespace text are skipped.
     */
    public static Account fromNode(Node node) {
        Account account = null;

        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            Element ele = (Element)node;

            if (ele.getTagName().equals(NODE_NAME)) {
                String name = null;
                String loginName = null;
                String url = null;
                String description = null;
                NodeList nodes = ele.getChildNodes();
                ArrayList<Password> passwords = new ArrayList<>();

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node childNode = nodes.item(i);
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        // ele now holds the current child; the outer element is no longer needed
                        // once its child list has been taken.
                        ele = (Element)childNode;
                        // When a tag repeats, the last value wins for the text fields, while
                        // passwords from every "w" element are collected into one list.
                        if (ele.getTagName().equals(NAME_NODE_NAME)) {
                            name = ele.getTextContent();
                        } else if (ele.getTagName().equals(LOGIN_NAME_NODE_NAME)) {
                            loginName = ele.getTextContent();
                        } else if (ele.getTagName().equals(URL_NODE_NAME)) {
                            url = ele.getTextContent();
                        } else if (ele.getTagName().equals(DESCRIPTION_NODE_NAME)) {
                            description = ele.getTextContent();
                        } else if (ele.getTagName().equals(PASSWORDS_NODE_NAME)) {
                            for (int j = 0; j < ele.getChildNodes().getLength(); j++) {
                                // Every child of "w" is passed to Password.fromNode, text nodes
                                // included; entries for which it returns null are skipped.
                                Password password = Password.fromNode(ele.getChildNodes().item(j));
                                if (password != null) {
                                    passwords.add(password);
                                }
                            }
                        }
                    }
                }

                // A missing or empty name yields null here rather than an exception from the
                // constructor.
                if (!StringUtil.isNullOrEmpty(name)) {
                    account = new Account(name, loginName, url, description, passwords);
                }
            }
        }

        return account;
    }
}
