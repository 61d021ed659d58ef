/*
 * One stored password entry, holding a name, a cipher string and a description, plus a random UUID
 * id that find matches on. Values are trimmed, and a null cipher or description becomes an empty
 * string, while the name must be non-empty. toNode and fromNode map an entry to a p element with
 * child elements e, h and t. toNode does not write the id, so each entry read by fromNode gets a
 * fresh id.
 */
package cn.branenor.passwordguardian;

import android.content.Context;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 口令
 */
public final class Password {

    /**
     * Tag names shared by toNode and fromNode; changing one side alone would stop XML written
     * earlier from being read.
     */
    private static final String NODE_NAME = "p";
    private static final String NAME_NODE_NAME = "e";
    private static final String CIPHER_NODE_NAME = "h";
    private static final String DESCRIPTION_NODE_NAME = "t";

    private String id;// 标识
    private String name;// 名称
    private String cipher;// 密文
    private String description;// 描述

    /**
     * 构造函数
     * @param name 名称
     * @param cipher 密文
     * @param description 描述
     */
    public Password(String name, String cipher, String description) {
        if (StringUtil.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("name is null or empty.");
        }
        // Random per object and never serialized, so an id is only meaningful while the object
        // lives in memory.
        this.id = UUID.randomUUID().toString();
        this.name = name.trim();
        this.cipher = cipher == null ? "" : cipher.trim();
        this.description = description == null ? "" : description.trim();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("value is null or empty.");
        }
        this.name = value.trim();
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String value) {
        this.cipher = value == null ? "" : value.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value == null ? "" : value.trim();
    }

    /**
     * 获取包含名称、描述的字符串，名称、描述都为非空时，使用“，”将二者相连接
     * @return String
     */
    public String getInfo(Context context) {
        // With a description and a name of "Mail" and "work", the result is "Mail", then the comma
        // string, then "work". With a null context there is no separator, giving "Mailwork".
        String s;
        if (StringUtil.isNullOrEmpty(this.description)) {
            s = this.name;
        } else if (StringUtil.isNullOrEmpty(this.name)) {
            s = this.description;
        } else {
            s = String.format(Locale.getDefault(), "%s%s%s",
                    this.name, context == null ? "" : context.getString(R.string.char_comma),
                    this.description);
        }
        return s;
    }

    /**
     * 将当前对象转为XML节点
     * @param parent parent
     * @return Node
     */
    public Node toNode(Node parent) {
        // parent only supplies the owner document; the new node is not appended, so the caller
        // must add it.
        if (parent == null) {
            throw new IllegalArgumentException("parent is null.");
        }
        Document doc = parent.getOwnerDocument();
        Node node = doc.createElement(NODE_NAME);
        Node nameNode = doc.createElement(NAME_NODE_NAME);
        Node cipherNode = doc.createElement(CIPHER_NODE_NAME);
        Node descriptionNode = doc.createElement(DESCRIPTION_NODE_NAME);
        nameNode.setTextContent(this.name);
        cipherNode.setTextContent(this.cipher);
        descriptionNode.setTextContent(this.description);
        node.appendChild(nameNode);
        node.appendChild(cipherNode);
        node.appendChild(descriptionNode);
        return node;
    }

    /**
     * 由XML节点创建Password
     * @param node node
     * @return Password，如果节点对应的XML标签不是“p”，返回null
     */
    public static Password fromNode(Node node) {
        Password password = null;
        // A non-element node, or an element with another tag, gives null.
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            Element ele = (Element) node;
            if (ele.getTagName().equals(NODE_NAME)) {
                String name = null;
                String cipher = null;
                String description = null;
                NodeList nodes = ele.getChildNodes();
                // Unknown child tags are ignored; if a tag repeats, the last one wins.
                for (int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        ele = (Element) node;
                        if (ele.getTagName().equals(NAME_NODE_NAME)) {
                            name = ele.getTextContent();
                        } else if (ele.getTagName().equals(CIPHER_NODE_NAME)) {
                            cipher = ele.getTextContent();
                        } else if (ele.getTagName().equals(DESCRIPTION_NODE_NAME)) {
                            description = ele.getTextContent();
                        }
                    }
                }
                // A missing or empty name gives null rather than the constructor's exception.
                if (!StringUtil.isNullOrEmpty(name)) {
                    password = new Password(name, cipher, description);
                }
            }
        }
        return password;
    }

    /**
     * 查找
     * @param list 查找的列表
     * @param id ID
     * @return Password，没找到返回null
     */
    public static Password find(List<Password> list, String id) {
        // An empty list or empty id gives null; otherwise the first entry whose id matches,
        // ignoring case, is returned.
        if (list == null || list.size() == 0 || id == null || id.length() == 0) {
            return null;
        }
        for (Password password : list) {
            if (password.id.equalsIgnoreCase(id)) {
                return password;
            }
        }
        return null;
    }

}
