// Stand-in for the CRM server: mail (/ecom/*). It keeps each user's mail by folder (inbox, drafts,
// sent, deleted, spam), answers the folder lists with their pages (a row's preview is the body as plain text), the unread counts, a mail's
// preview and content (the page as it is, not in a Result), the sending accounts, contacts and signature of the mail editor (new, reply,
// forward), and applies send (a copy in the sender's sent box and one in the inbox of each
// recipient who is a user of the stand-in), draft saving, mark read or flagged, move and delete;
// attachments are uploaded to it and served back from it, and a recipient's opening is logged for
// the sender's mail logs. A customer's mail (/ecom/listCustomerEmails, by "customerId") is the
// user's mail from or to the customer's address or its contacts' addresses.
package crmstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Mail ({@code mail}: {"mails": [...], "files": {attachId: {name, data}}}), each mail one user's
 * copy: {dataId, emailId (shared by the copies of one sending), userId, folderId, subject, fromName,
 * fromAddr, to, cc, bcc [{name, mail}], content, sentDateTime, read, flag, needReceipt,
 * emailAccountId, attachments [MailAttachment], opens [{mailAddress, openedDate}]}.
 */
public final class MailModule implements Module {

    static final long INBOX = 1;
    static final long DRAFTS = 2;
    static final long SENTBOX = 3;
    static final long DELBOX = 4;
    static final long SPAMBOX = 5;
    static final long OUTBOX = 6;
    static final long REDFLAG = 7;
    /** Not a folder: a customer's mail, the user's mail (outside drafts and the deleted box) with its or its contacts' addresses. */
    static final long CUSTOMER = 0;

    private static final Gson GSON = new Gson();

    @Override
    public void install(CrmServer server) {
        list(server, "/ecom/listInboxEmails", INBOX);
        list(server, "/ecom/listDraftboxEmails", DRAFTS);
        list(server, "/ecom/listOutboxEmails", SENTBOX);
        list(server, "/ecom/listTrashboxEmails", DELBOX);
        list(server, "/ecom/listSpamboxEmails", SPAMBOX);
        list(server, "/ecom/listLaterOutboxEmails", OUTBOX);
        list(server, "/ecom/listBannerEmails", REDFLAG);
        list(server, "/ecom/listCustomerEmails", CUSTOMER);
        server.on("/ecom/getEmailUnreadCountAndOtherFolders", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                JsonArray folders = new JsonArray();
                for (long folder = INBOX; folder <= REDFLAG; folder++) {
                    folders.add(count(folder, unread(call.store(), me, folder)));
                }
                JsonArray redflag = new JsonArray();
                redflag.add(count(REDFLAG, unread(call.store(), me, REDFLAG)));
                JsonObject unreadResult = new JsonObject();
                unreadResult.add("folders", folders);
                unreadResult.add("redflag", redflag);
                unreadResult.add("tags", new JsonArray());
                JsonObject answer = new JsonObject();
                answer.add("emailFolders", new JsonArray());
                answer.add("emailTags", new JsonArray());
                answer.add("unreadResult", unreadResult);
                return answer;
            }
        });
        server.on("/ecom/getEmailFolders", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                me(call);
                JsonObject answer = new JsonObject();
                answer.add("emailFolders", new JsonArray());
                return answer;
            }
        });
        server.on("/ecom/viewNormalEmail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                JsonObject mail = mine(call.store(), me, call.require("dataId"));
                if (mail.get("folderId").getAsLong() == INBOX) {
                    opened(call.store(), mail);
                }
                JsonObject email = new JsonObject();
                email.add("dataId", mail.get("dataId"));
                email.add("emailId", mail.get("emailId"));
                email.add("emailSubject", mail.get("subject"));
                email.add("fromName", mail.get("fromName"));
                email.add("fromAddr", mail.get("fromAddr"));
                email.add("sendingDate", mail.get("sentDateTime"));
                email.add("folderId", mail.get("folderId"));
                email.addProperty("toAddressesStr", GSON.toJson(mail.get("to")));
                email.addProperty("ccAddressesStr", GSON.toJson(mail.get("cc")));
                email.addProperty("bccAddressesStr", GSON.toJson(mail.get("bcc")));
                email.add("emailAccountId", mail.get("emailAccountId"));
                email.addProperty("emailOutState", mail.get("folderId").getAsLong() == DRAFTS ? "W" : "S");
                email.addProperty("sentLater", false);
                email.add("read", mail.get("read"));
                email.add("needReceipt", mail.get("needReceipt"));
                JsonObject answer = new JsonObject();
                answer.add("email", email);
                answer.add("attachments", mail.get("attachments"));
                return answer;
            }
        });
        server.on("/ecom/displayEmailContent", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                String emailId = call.require("emailId");
                for (JsonObject mail : mails(call.store())) {
                    if (mail.get("userId").getAsLong() == me && mail.get("emailId").getAsString().equals(emailId)) {
                        return new CrmServer.Raw("text/html; charset=utf-8", mail.get("content").getAsString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                throw new Refusal(Refusal.BAD_REQUEST, "邮件不存在或已被删除");
            }
        });
        server.on("/ecom/batchMarkEmailAsTag", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                if (!"read".equals(call.require("flag"))) {
                    throw new Refusal(Refusal.BAD_REQUEST, "参数有误 flag");
                }
                for (JsonObject mail : selected(call, me)) {
                    mail.addProperty("read", Boolean.parseBoolean(call.require("isread")));
                }
                return done();
            }
        });
        server.on("/ecom/batchMarkEmailAsFlag", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                for (JsonObject mail : selected(call, me)) {
                    mail.addProperty("flag", call.require("flag"));
                }
                return done();
            }
        });
        server.on("/ecom/updateMailReandAndReceiptStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject mail = mine(call.store(), me(call), call.require("dataId"));
                mail.addProperty("read", true);
                mail.addProperty("needReceipt", false);
                return "";
            }
        });
        server.on("/ecom/batchMoveToEmails", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                long folder = folder(call.require("toFolderId"));
                for (JsonObject mail : selected(call, me)) {
                    mail.addProperty("folderId", folder);
                }
                JsonObject box = new JsonObject();
                box.addProperty("id", String.valueOf(folder));
                return box;
            }
        });
        Action remove = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                List<JsonObject> chosen = call.field("dataId") != null
                        ? java.util.Collections.singletonList(mine(call.store(), me, call.field("dataId"))) : selected(call, me);
                boolean forever = call.path().contains("Forever");
                for (JsonObject mail : chosen) {
                    if (forever || mail.get("folderId").getAsLong() == DELBOX) {
                        mailArray(call.store()).remove(mail);
                    } else {
                        mail.addProperty("folderId", DELBOX);
                    }
                }
                return done();
            }
        };
        server.on("/ecom/removeEmail", remove);
        server.on("/ecom/batchRemoveEmails", remove);
        server.on("/ecom/deleteForeverEmail", remove);
        server.on("/ecom/batchDeleteForeverEmails", remove);
        server.on("/ecom/changeEmailAccounts", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject answer = new JsonObject();
                answer.add("accounts", accounts(call));
                return answer;
            }
        });
        server.on("/ecom/chgEmailContactsWithoutSort", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                JsonObject account = call.account();
                JsonObject company = call.company(account);
                JsonArray internal = new JsonArray();
                for (JsonElement element : company.getAsJsonArray("departments")) {
                    JsonObject department = element.getAsJsonObject();
                    JsonArray members = new JsonArray();
                    for (Map.Entry<String, JsonElement> entry : company.getAsJsonObject("members").entrySet()) {
                        JsonObject member = entry.getValue().getAsJsonObject();
                        if (entry.getKey().equals(account.get("userName").getAsString())
                                || member.get("deptId").getAsLong() != department.get("id").getAsLong()) {
                            continue;
                        }
                        JsonObject contact = new JsonObject();
                        contact.addProperty("id", member.get("userId").getAsString());
                        contact.add("empId", member.get("userId"));
                        contact.add("userId", member.get("userId"));
                        contact.add("name", member.get("displayName"));
                        contact.addProperty("mailAddress", address(entry.getKey()));
                        members.add(contact);
                    }
                    JsonObject group = new JsonObject();
                    group.addProperty("id", department.get("id").getAsString());
                    group.add("name", department.get("name"));
                    group.add("contacts", members);
                    internal.add(group);
                }
                JsonObject answer = new JsonObject();
                answer.add("contacts", new JsonArray());
                answer.add("custContacts", new JsonArray());
                answer.add("internalContacts", internal);
                return answer;
            }
        });
        Action editor = new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return editor(call);
            }
        };
        server.on("/ecom/composeNormalEmail", editor);
        server.on("/ecom/initReplyNormalEmail", editor);
        server.on("/ecom/forwardNormalEmail", editor);
        server.on("/ecom/editEmailDraft", editor);
        server.on("/ecom/createComposeNormalEmail", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                return send(call);
            }
        });
        server.on("/ecom/uploadEmailAttachment", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                me(call);
                JsonArray atts = new JsonArray();
                for (Multipart.FilePart part : call.files().values()) {
                    long id = call.store().nextId();
                    JsonObject file = new JsonObject();
                    file.addProperty("name", part.fileName);
                    file.addProperty("data", Base64.getEncoder().encodeToString(part.bytes));
                    files(call.store()).add(String.valueOf(id), file);
                    JsonObject attachment = new JsonObject();
                    attachment.addProperty("attachId", id);
                    attachment.addProperty("fileName", part.fileName);
                    attachment.addProperty("fileSize", part.bytes.length);
                    attachment.addProperty("displaySize", part.bytes.length + "B");
                    attachment.addProperty("sourceId", String.valueOf(id));
                    attachment.addProperty("attExtension",
                            part.fileName.contains(".") ? part.fileName.substring(part.fileName.lastIndexOf('.') + 1) : "");
                    atts.add(attachment);
                }
                JsonObject answer = new JsonObject();
                answer.add("atts", atts);
                return answer;
            }
        });
        server.on("/ecom/downloadEmailAttachment", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                String id = call.require("attId");
                for (JsonObject mail : mails(call.store())) {
                    for (JsonElement attachment : mail.getAsJsonArray("attachments")) {
                        if (mail.get("userId").getAsLong() == me && attachment.getAsJsonObject().get("attachId").getAsString().equals(id)) {
                            JsonObject file = files(call.store()).getAsJsonObject(id);
                            return new CrmServer.Raw("application/octet-stream", Base64.getDecoder().decode(file.get("data").getAsString()));
                        }
                    }
                }
                throw new Refusal(Refusal.BAD_REQUEST, "附件不存在");
            }
        });
        server.on("/ecom/viewEmailOpenedLog", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                String emailId = call.require("emailId");
                for (JsonObject mail : mails(call.store())) {
                    if (mail.get("userId").getAsLong() == me && mail.get("emailId").getAsString().equals(emailId)) {
                        JsonObject answer = new JsonObject();
                        answer.add("logs", mail.get("opens"));
                        return answer;
                    }
                }
                throw new Refusal(Refusal.BAD_REQUEST, "邮件不存在或已被删除");
            }
        });
    }

    /** A folder's list: a page of the user's mail there, newest first (the red flag box: the flagged mail). */
    private static void list(CrmServer server, String path, final long folder) {
        server.on(path, new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                long me = me(call);
                List<String> customer = folder == CUSTOMER ? addresses(call, call.require("customerId")) : null;
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject mail : mails(call.store())) {
                    if (mail.get("userId").getAsLong() == me && (customer == null ? in(mail, folder) : with(mail, customer))) {
                        mine.add(0, mail);
                    }
                }
                int limit = call.field("limit") == null ? 20 : Integer.parseInt(call.field("limit"));
                int current = call.field("currentPage") == null ? 1 : Integer.parseInt(call.field("currentPage"));
                JsonArray items = new JsonArray();
                for (int i = (current - 1) * limit; i < Math.min(mine.size(), current * limit); i++) {
                    items.add(item(mine.get(i)));
                }
                JsonObject page = new JsonObject();
                page.addProperty("currentPage", current);
                page.addProperty("totalPages", Math.max(1, (mine.size() + limit - 1) / limit));
                page.addProperty("totalCount", mine.size());
                page.add("items", items);
                return page;
            }
        });
    }

    /** A mail as a list row. */
    private static JsonObject item(JsonObject mail) {
        boolean out = mail.get("folderId").getAsLong() != INBOX && mail.get("folderId").getAsLong() != SPAMBOX;
        StringBuilder receivers = new StringBuilder();
        for (JsonElement to : mail.getAsJsonArray("to")) {
            JsonObject recipient = to.getAsJsonObject();
            receivers.append(receivers.length() > 0 ? "," : "").append((recipient.has("name") && !recipient.get("name").isJsonNull()
                    ? recipient.get("name") : recipient.get("mail")).getAsString());
        }
        JsonObject item = new JsonObject();
        item.add("dataId", mail.get("dataId"));
        item.add("emailId", mail.get("emailId"));
        item.add("folderId", mail.get("folderId"));
        item.add("senderName", mail.get("fromName"));
        item.add("address", mail.get("fromAddr"));
        item.addProperty("receiverName", receivers.toString());
        item.addProperty("inOrOut", out ? "out" : "in");
        item.add("subject", mail.get("subject"));
        item.add("needReceipt", mail.get("needReceipt"));
        item.add("read", mail.get("read"));
        item.add("flag", mail.get("flag"));
        item.addProperty("openedCount", mail.getAsJsonArray("opens").size());
        item.add("sentDateTime", mail.get("sentDateTime"));
        item.addProperty("attach", mail.getAsJsonArray("attachments").size() > 0);
        item.addProperty("content", plain(mail.get("content").getAsString()));
        return item;
    }

    /** The body as the list's plain text: its tags dropped, its character references ("&#24352;", "&amp;") read. */
    private static String plain(String html) {
        java.util.regex.Matcher reference = java.util.regex.Pattern.compile("&(?:#([0-9]+)|#[xX]([0-9a-fA-F]+)|(amp|lt|gt|quot|apos|nbsp));")
                .matcher(html.replaceAll("<[^>]*>", ""));
        StringBuffer text = new StringBuffer();
        while (reference.find()) {
            String character = reference.group(1) != null ? new String(Character.toChars(Integer.parseInt(reference.group(1))))
                    : reference.group(2) != null ? new String(Character.toChars(Integer.parseInt(reference.group(2), 16)))
                    : String.valueOf("&<>\"' ".charAt(java.util.Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp").indexOf(reference.group(3))));
            reference.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(character));
        }
        return reference.appendTail(text).toString().trim();
    }

    /**
     * The editor's opening: the user's sending accounts and signature, and for a reply, a forward
     * or a draft the kept mail's recipients, subject, body and attachments.
     */
    private static Object editor(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = TaskModule.userId(company, account);
        JsonArray accounts = accounts(call);
        JsonObject answer = new JsonObject();
        answer.add("accounts", accounts);
        answer.add("defaultAccount", accounts.get(0));
        JsonObject signature = new JsonObject();
        signature.addProperty("signatureBody", company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString())
                .get("displayName").getAsString() + " | " + company.get("name").getAsString());
        JsonArray signatures = new JsonArray();
        signatures.add(signature);
        answer.add("signatures", signatures);
        answer.add("defaultSignature", signature);
        if (call.path().endsWith("composeNormalEmail")) {
            return answer;
        }
        JsonObject mail = mine(call.store(), me, call.require("dataId"));
        JsonObject details = new JsonObject();
        if (call.path().endsWith("initReplyNormalEmail")) {
            JsonArray to = new JsonArray();
            JsonObject sender = new JsonObject();
            sender.add("name", mail.get("fromName"));
            sender.add("mail", mail.get("fromAddr"));
            to.add(sender);
            if ("reply_all".equals(call.field("action"))) {
                for (JsonElement other : mail.getAsJsonArray("to")) {
                    if (!other.getAsJsonObject().get("mail").getAsString().equals(address(account.get("userName").getAsString()))) {
                        to.add(other);
                    }
                }
            }
            details.add("toAddresses", to);
            details.addProperty("emailSubject", "回复：" + mail.get("subject").getAsString());
            answer.addProperty("editorContent", "<blockquote>" + mail.get("content").getAsString() + "</blockquote>");
        } else if (call.path().endsWith("forwardNormalEmail")) {
            details.addProperty("emailSubject", "转发：" + mail.get("subject").getAsString());
            answer.addProperty("editorContent", mail.get("content").getAsString());
            answer.add("oldEmailAttachments", mail.get("attachments"));
        } else {
            details.add("toAddresses", mail.get("to"));
            details.add("ccAddresses", mail.get("cc"));
            details.add("bccAddresses", mail.get("bcc"));
            details.add("emailSubject", mail.get("subject"));
            answer.add("editorContent", mail.get("content"));
            answer.add("oldEmailAttachments", mail.get("attachments"));
        }
        answer.add("emailDetails", details);
        answer.add("emailId", mail.get("emailId"));
        return answer;
    }

    /**
     * Saves a draft, or sends: the sender's copy in the sent box and a copy in the inbox of each
     * recipient (to, cc, bcc) whose address is a user's of the stand-in.
     */
    private static Object send(Call call) throws Refusal {
        JsonObject account = call.account();
        JsonObject company = call.company(account);
        long me = TaskModule.userId(company, account);
        JsonObject email = JsonParser.parseString(call.require("email")).getAsJsonObject();
        String accountId = email.has("emailAccountId") && !email.get("emailAccountId").isJsonNull()
                ? email.get("emailAccountId").getAsString() : null;
        boolean draft = "saveDraft".equals(call.field("saveOperation"));
        JsonObject from = null;
        for (JsonElement candidate : accounts(call)) {
            if (candidate.getAsJsonObject().get("id").getAsString().equals(accountId)) {
                from = candidate.getAsJsonObject();
            }
        }
        if (from == null && !draft) {
            throw new Refusal(Refusal.BAD_REQUEST, "发件账号不存在");
        }
        JsonArray attachments = new JsonArray();
        for (String name : new String[] {"oldAttachsJsonData", "newAttachsJsonData"}) {
            if (call.field(name) != null) {
                attachments.addAll(JsonParser.parseString(call.field(name)).getAsJsonArray());
            }
        }
        if (call.field("dataId") != null) {
            mailArray(call.store()).remove(mine(call.store(), me, call.field("dataId")));
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("emailId", "<" + call.store().nextId() + "@crmstub>");
        sent.addProperty("subject", email.has("emailSubject") ? email.get("emailSubject").getAsString() : "");
        sent.add("fromName", company.getAsJsonObject("members").getAsJsonObject(account.get("userName").getAsString()).get("displayName"));
        sent.addProperty("fromAddr", address(account.get("userName").getAsString()));
        for (String list : new String[] {"to", "cc", "bcc"}) {
            JsonElement recipients = email.get(list + "Addresses");
            sent.add(list, recipients == null || recipients.isJsonNull() ? new JsonArray() : recipients);
        }
        sent.addProperty("content", call.field("editorContent") == null ? "" : call.field("editorContent"));
        sent.addProperty("sentDateTime", System.currentTimeMillis());
        sent.addProperty("flag", "0");
        sent.addProperty("needReceipt", email.has("needReceipt") && email.get("needReceipt").getAsBoolean());
        sent.addProperty("emailAccountId", accountId == null ? null : Long.valueOf(accountId));
        sent.add("attachments", attachments);
        sent.add("opens", new JsonArray());
        List<Long> receivers = new ArrayList<>();
        for (String list : new String[] {"to", "cc", "bcc"}) {
            for (JsonElement recipient : sent.getAsJsonArray(list)) {
                JsonObject member = company.getAsJsonObject("members").getAsJsonObject(userName(recipient.getAsJsonObject().get("mail").getAsString()));
                if (!recipient.getAsJsonObject().has("name") || recipient.getAsJsonObject().get("name").isJsonNull()) {
                    recipient.getAsJsonObject().add("name", member != null ? member.get("displayName") : recipient.getAsJsonObject().get("mail"));
                }
                if (member != null) {
                    receivers.add(member.get("userId").getAsLong());
                }
            }
        }
        JsonObject mine = copy(call.store(), sent, me, draft ? DRAFTS : SENTBOX, true);
        for (long receiver : draft ? new ArrayList<Long>() : receivers) {
            copy(call.store(), sent, receiver, INBOX, false);
        }
        JsonObject msg = new JsonObject();
        msg.add("dataId", mine.get("dataId"));
        msg.addProperty("retcode", CrmServer.SUCCESS);
        return msg;
    }

    /** Keeps a copy of the mail for the user in the folder. */
    private static JsonObject copy(Store store, JsonObject mail, long userId, long folder, boolean read) {
        JsonObject copy = mail.deepCopy();
        copy.addProperty("dataId", store.nextId());
        copy.addProperty("userId", userId);
        copy.addProperty("folderId", folder);
        copy.addProperty("read", read);
        mailArray(store).add(copy);
        return copy;
    }

    /** A recipient opened the mail: the opening is logged on the sender's copies of it. */
    private static void opened(Store store, JsonObject mail) {
        String reader = null;
        for (JsonObject copy : mails(store)) {
            if (copy.get("emailId").getAsString().equals(mail.get("emailId").getAsString()) && copy.get("folderId").getAsLong() == SENTBOX) {
                if (reader == null) {
                    reader = readerAddress(store, mail);
                }
                JsonObject open = new JsonObject();
                open.addProperty("mailAddress", reader);
                open.addProperty("openedDate", System.currentTimeMillis());
                copy.getAsJsonArray("opens").add(open);
            }
        }
    }

    /** The address of the recipient who keeps the copy. */
    private static String readerAddress(Store store, JsonObject mail) {
        for (Map.Entry<String, JsonElement> entry : new Directory(store).accounts().entrySet()) {
            if (entry.getValue().getAsJsonObject().get("userId").getAsLong() == mail.get("userId").getAsLong()) {
                return address(entry.getKey());
            }
        }
        return "";
    }

    /** The user's sending accounts: the mailbox of the account. */
    private static JsonArray accounts(Call call) throws Refusal {
        JsonObject account = call.account();
        long me = TaskModule.userId(call.company(account), account);
        JsonObject mailbox = new JsonObject();
        mailbox.addProperty("id", me);
        mailbox.addProperty("userId", me);
        mailbox.addProperty("emailAccount", address(account.get("userName").getAsString()));
        JsonArray accounts = new JsonArray();
        accounts.add(mailbox);
        return accounts;
    }

    /** An account's mail address: its user name when that is one, else the user name at the stand-in's mail domain. */
    static String address(String userName) {
        return userName.contains("@") ? userName : userName + "@mail.crmstub";
    }

    private static String userName(String address) {
        return address.endsWith("@mail.crmstub") ? address.substring(0, address.length() - "@mail.crmstub".length()) : address;
    }

    /** The mail addresses of the company's customer of the id and of its contacts. */
    private static List<String> addresses(Call call, String customerId) throws Refusal {
        List<String> addresses = new ArrayList<>();
        JsonElement customer = CustomerModule.kept(call).getAsJsonObject("items").get(customerId);
        if (customer != null && customer.getAsJsonObject().has("email")) {
            addresses.add(customer.getAsJsonObject().get("email").getAsString());
        }
        for (Map.Entry<String, JsonElement> entry : ContactModule.kept(call).getAsJsonObject("items").entrySet()) {
            JsonObject contact = entry.getValue().getAsJsonObject();
            if (contact.has("email") && contact.has("cust_id") && contact.get("cust_id").getAsString().equals(customerId)) {
                addresses.add(contact.get("email").getAsString());
            }
        }
        return addresses;
    }

    /** Whether the mail (outside drafts and the deleted box) comes from or goes to one of the addresses. */
    private static boolean with(JsonObject mail, List<String> addresses) {
        long folder = mail.get("folderId").getAsLong();
        boolean with = addresses.contains(mail.get("fromAddr").getAsString());
        for (String field : new String[] {"to", "cc", "bcc"}) {
            for (JsonElement recipient : mail.has(field) ? mail.getAsJsonArray(field) : new JsonArray()) {
                with |= addresses.contains(recipient.getAsJsonObject().get("mail").getAsString());
            }
        }
        return with && folder != DRAFTS && folder != DELBOX;
    }

    private static boolean in(JsonObject mail, long folder) {
        return folder == REDFLAG ? "1".equals(mail.get("flag").getAsString()) && mail.get("folderId").getAsLong() != DELBOX
                : mail.get("folderId").getAsLong() == folder;
    }

    private static int unread(Store store, long userId, long folder) {
        int unread = 0;
        for (JsonObject mail : mails(store)) {
            if (mail.get("userId").getAsLong() == userId && in(mail, folder) && !mail.get("read").getAsBoolean()) {
                unread++;
            }
        }
        return unread;
    }

    private static JsonObject count(long folder, int unread) {
        JsonObject count = new JsonObject();
        count.addProperty("folderId", folder);
        count.addProperty("unreadCount", unread);
        return count;
    }

    private static long folder(String id) throws Refusal {
        try {
            long folder = Long.parseLong(id);
            if (folder >= INBOX && folder <= SPAMBOX) {
                return folder;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(Refusal.BAD_REQUEST, "文件夹不存在");
    }

    /** The answer of a change: the app reads its result code (retcode). */
    private static Object done() {
        JsonObject msg = new JsonObject();
        msg.addProperty("retcode", CrmServer.SUCCESS);
        return msg;
    }

    private static long me(Call call) throws Refusal {
        JsonObject account = call.account();
        return TaskModule.userId(call.company(account), account);
    }

    /** The user's mails of the comma separated rowSelected. */
    private static List<JsonObject> selected(Call call, long me) throws Refusal {
        List<JsonObject> chosen = new ArrayList<>();
        for (String id : call.require("rowSelected").split(",")) {
            chosen.add(mine(call.store(), me, id.trim()));
        }
        return chosen;
    }

    private static JsonObject mine(Store store, long me, String dataId) throws Refusal {
        for (JsonObject mail : mails(store)) {
            if (mail.get("userId").getAsLong() == me && mail.get("dataId").getAsString().equals(dataId)) {
                return mail;
            }
        }
        throw new Refusal(Refusal.BAD_REQUEST, "邮件不存在或已被删除");
    }

    private static JsonArray mailArray(Store store) {
        JsonObject all = store.module("mail");
        if (!all.has("mails")) {
            all.add("mails", new JsonArray());
        }
        return all.getAsJsonArray("mails");
    }

    private static List<JsonObject> mails(Store store) {
        List<JsonObject> mails = new ArrayList<>();
        for (JsonElement mail : mailArray(store)) {
            mails.add(mail.getAsJsonObject());
        }
        return mails;
    }

    static JsonObject files(Store store) {
        JsonObject all = store.module("mail");
        if (!all.has("files")) {
            all.add("files", new JsonObject());
        }
        return all.getAsJsonObject("files");
    }
}
