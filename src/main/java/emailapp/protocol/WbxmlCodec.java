package emailapp.protocol;

import emailapp.util.EmailUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class WbxmlCodec {

    final String[] tokens = { new String("ttachment"), new String("trash"), new String("status\">"),
            new String("spam"), new String("sent"),
            new String("oz+xml</Type></Meta><Item><"), new String("offset\">"),
            new String("maxsize\">"), new String("ingSecurity>"),
            new String("ingAuthScheme>"), new String("ingAddress>"),
            new String("inbox"), new String("id=\""),
            new String("devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>"),
            new String("devinf+xml</Type"), new String("d></Filter></"),
            new String("category"), new String("all\"/"),
            new String("\"><Header><Subject>"),
            new String("\"><Group><GroupInformation><"),
            new String("\"/></To><Date>"), new String("\"/></Message"),
            new String("\"/></Mailbox"), new String("\" totalsize=\""),
            new String("\" size=\""), new String("\" offset=\""),
            new String("\" expirationSeconds=\""),
            new String("\" estimateTransferSize=\""),
            new String("\" ended=\""), new String("\" downloadable=\""),
            new String("\" Type=\""), new String("View</"),
            new String("View/</"), new String("TargetParent><"),
            new String("Target><"), new String("Source"), new String("ServiceType>"),
            new String("Sent"),
            new String("Send"), new String("SelectorName>"),
            new String("ReplyAll"), new String("Reply"),
            new String("Replace"), new String("Profile"), new String("Outgo"),
            new String("Move"), new String("MimeType>"), new String("LocURI>"),
            new String("Lang>"), new String("Item><"), new String("Item"),
            new String("Incom"), new String("Inbox?</"), new String("Inbox</"),
            new String("Inbox"), new String("Get><CmdID>"),
            new String("Forward"), new String("FindService"),
            new String("Find</"), new String("Entry></"),
            new String("Entry id=\""), new String("EmailAddress>"),
            new String("Delete"), new String("Data>"),
            new String("Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic;userId,pwd</Type></Meta><Data>"),
            new String("CreateService"), new String("Create</"),
            new String("Content"), new String("BrandedBarName>"),
            new String("><Results"), new String("><Recipient address=\""),
            new String("><PropParam name=\""),
            new String("><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-"),
            new String("><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-"),
            new String("><Message><Header><Subject>"),
            new String("><Message><Header seen=\""),
            new String("><Message seen=\"true\"><Header><Subject>"),
            new String("><Message seen=\""),
            new String("><Mailbox><MailboxName>"), new String("><Email>"),
            new String("><Data><OzMail xmlns=\"syncml:ozmail\""),
            new String("><Data>"),
            new String("><Content><ContentData currentsize=\""),
            new String("><CmdID>"), new String("></SyncBody></SyncML>"),
            new String("></OzMail></Data></Item><"),
            new String("=\"notification\"><"),
            new String("<Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type>"),
            new String("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>"),
            new String("<SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>"),
            new String("<OzMail xmlns='syncml:ozmail'><"),
            new String("<Meta><Format xmlns=\"syncml:metinf\">xml</Format>"),
            new String("<LocName>"),
            new String(
                    "<Include xmlns='http://www.w3.org/2004/08/xop/include' href='"),
            new String("<Filter><Record><Item"),
            new String("<Filter><Field><Item"),
            new String("<Devinf xmlns='syncml:devinf'><DevID>"),
            new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"),
            new String("<?xml version='1.0' encoding='UTF-8'?>"),
            new String("</UniqueUserID><DomainReadOnly>"),
            new String("</TimeAsNew><TermsOfUse>"),
            new String("</TextStringIndex><BrandingIndex>"),
            new String("</TermsOfUse><Domain>"), new String("</TargetParent"),
            new String("</Target"), new String("</Subject><From address=\""),
            new String("</Size></Header><Content><ContentData currentsize=\""),
            new String("</Size></Header><Attachment id=\""),
            new String("</ShowDomains><TimeAsNew>"),
            new String("</SessionID><MsgID>"),
            new String("</SelectorName><BrandedBarName>"),
            new String("</Recipient></To><Date>"), new String("</PropParam"),
            new String("</ProfileEntry><ProfileEntry id=\""),
            new String("</Name><Target>"),
            new String("</MsgRef><CmdRef>"),
            new String("</MsgRef><Cmd>SyncHdr</Cmd><Data>"),
            new String("</MsgID><Target><LocURI></LocURI></Target><Source><LocURI>"),
            new String("</MsgID><"),
            new String("</Meta><Item><"), new String("</MailboxName><Properties function=\""),
            new String("</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>"),
            new String("</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta><Data>"),
            new String("</LocName></Target"), new String("</LocName></"),
            new String("</Lang><"), new String("</From><To"),
            new String("</From><To count=\""), new String("</From><Date>"),
            new String("</Email></"),
            new String("</DomainReadOnly><AllowOtherDomain>"),
            new String("</Domain></GroupInformation><Server><Name>"),
            new String(
                    "</DevID></Devinf></Data></Meta></SyncHdr><SyncBody><"),
            new String("</Date><Size>"), new String("</Date></Header></Message"),
            new String("</Date></Header"), new String("</Data></Status><Status><CmdID>"),
            new String(
                    "</Data></Status><Results><Data>200</Data><CmdID>"),
            new String("</Data></Status"),
            new String(
                    "</Data></Cred><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns='syncml:devinf'><DevID>"),
            new String("</Data></Cred"), new String("</Data"),
            new String("</ContentData></Content></Message"),
            new String(
                    "</CmdRef><TargetRef>./MailboxView/Inbox</TargetRef"),
            new String("</CmdRef><Data>200</Data></Status"),
            new String("</CmdRef"),
            new String("</CmdID><MsgRef>"), new String("</CmdID"),
            new String("</BrandingIndex><UniqueUserID>"),
            new String("</BrandedBarName><TextStringIndex>"),
            new String("</AllowOtherDomain><ShowDomains>"),
            new String("/Server></Group></"), new String("/Results"),
            new String("/Recor"), new String("/Put"),
            new String("/Move"), new String("/Item></Get"),
            new String("/Item></Delete"), new String("/Fiel"),
            new String("/><Page ended=\"true\"/></Data></Item></Results"),
            new String("/><Date>"), new String("/></SyncHdr><SyncBody><Status"),
            new String("./ProviderView/"), new String("./MessageView/"),
            new String("./MessagePreview/"),
            new String("./MailboxView/"), new String("./Account"),
            new String("'/></Data></A"),
            new String(" name=\"") };

    private final TrieNode root;

    TrieNode current;

    int matchPos;

    public WbxmlCodec() {
        root = buildTrie();
        current = root;
        matchPos = -1;
    }

    // Output: two header bytes, then shorts that are either a token index
    // or 1000 + length of a following UTF-8 text chunk.
    public final byte[] encode(String xmlData, int codePage) {
        Runtime.getRuntime().freeMemory();
        char[] inputChars = xmlData.toCharArray();
        int charCount = inputChars.length;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        char[] textBuffer = new char[charCount];
        int textLen = 0;
        int charReadCount = 0;
        int lastTokenIndex = -1;
        int i = 0;
        char c;
        try {
            dataOut.writeByte((byte) 1);
            dataOut.writeByte((byte) 3);
            c = '\u0000';
            while (i <= charCount) {
                boolean endOfInput = i == charCount;
                if (!endOfInput) {
                    c = inputChars[i];
                }
                boolean matched;
                if (endOfInput) {
                    matched = false;
                } else {
                    char ch = c;
                    TrieNode node = current;
                    if (node.buckets != null) {
                        TrieNode child = node.find(ch);
                        if (child != null) {
                            current = child;
                            matchPos = -1;
                            matched = true;
                        } else {
                            matched = false;
                        }
                    } else {
                        matched = false;
                        if (node.startPos != -1) {
                            int pos = matchPos;
                            if (pos < node.owner.tokens[node.pageIndex]
                                    .length() - 1) {
                                int nextPos = pos == -1 ? node.startPos
                                        : pos + 1;
                                if (node.owner.tokens[node.pageIndex]
                                        .charAt(nextPos) == ch) {
                                    matchPos = nextPos;
                                    matched = true;
                                }
                            }
                        }
                    }
                }
                if (matched) {
                    int pageIdx = -1;
                    if (current.pageIndex != -1) {
                        if (current.startPos == -1
                                || matchPos == tokens[current.pageIndex]
                                        .length() - 1) {
                            pageIdx = current.pageIndex;
                        }
                    }
                    if (pageIdx != -1) {
                        lastTokenIndex = pageIdx;
                    }
                    textBuffer[textLen++] = c;
                    charReadCount++;
                    i++;
                    continue;
                }
                if (lastTokenIndex != -1) {
                    textLen -= charReadCount;
                    i -= charReadCount - tokens[lastTokenIndex].length();
                    if (textLen > 0) {
                        byte[] utf8 = String
                                .valueOf(textBuffer, 0, textLen)
                                .getBytes("UTF-8");
                        dataOut.writeShort((short) (1000 + utf8.length));
                        dataOut.write(utf8);
                        textLen = 0;
                    }
                    dataOut.writeShort((short) lastTokenIndex);
                    lastTokenIndex = -1;
                } else if (!endOfInput) {
                    if (charReadCount == 0) {
                        textBuffer[textLen++] = c;
                    } else if (charReadCount > 1) {
                        i -= charReadCount - 1;
                        textLen -= charReadCount - 1;
                    }
                }
                current = root;
                matchPos = -1;
                // After a partial match the current character is examined again
                if (charReadCount > 0) {
                    charReadCount = 0;
                    continue;
                }
                i++;
            }
            if (textLen > 0) {
                byte[] utf8 = String.valueOf(textBuffer, 0, textLen)
                        .getBytes("UTF-8");
                dataOut.writeShort((short) (1000 + utf8.length));
                dataOut.write(utf8);
            }
        } catch (Exception e) {
            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeByte((byte) 1);
                dataOut.writeByte((byte) 3);
                dataOut.writeShort((short) (1000 + xmlData.length()));
                dataOut.write(xmlData.getBytes("UTF-8"));
            } catch (IOException e2) {
            }
        } finally {
            current = root;
            matchPos = -1;
        }
        return byteOut.toByteArray();
    }

    public final String decode(byte[] wbxml) {
        StringBuffer result = new StringBuffer();
        ByteArrayInputStream byteIn = new ByteArrayInputStream(wbxml);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            dataIn.readByte();
            dataIn.readByte();
            while (true) {
                short code = dataIn.readShort();
                if (code > 1000) {
                    byte[] utf8 = new byte[code - 1000];
                    dataIn.readFully(utf8);
                    result.append(EmailUtils.decodeUtf8(utf8, 0, utf8.length));
                } else {
                    result.append(tokens[code]);
                }
            }
        } catch (EOFException e) {
        } catch (Exception e) {
        }
        return result.toString();
    }

    private TrieNode buildTrie() {
        TrieNode root = new TrieNode(this);
        int tokenCount = tokens.length;
        int i = 0;
        while (i < tokenCount) {
            String currentToken = tokens[i];
            String nextToken = i == tokenCount - 1 ? null : tokens[i + 1];
            int tokenCharCount = currentToken.length();
            int nextTokenCharCount = nextToken == null ? -1
                    : nextToken.length();
            int savedPageIdx = 0;
            TrieNode parent = root;
            int charPos = 0;
            while (charPos < tokenCharCount) {
                char ch = currentToken.charAt(charPos);
                if (savedPageIdx != 0) {
                    // The rest of the token is unique: store it as a collapsed leaf
                    parent.pageIndex = i;
                    parent.startPos = charPos;
                    break;
                }
                boolean hasCollision = nextToken != null
                        && charPos < nextTokenCharCount
                        && nextToken.charAt(charPos) == ch;
                if (!hasCollision) {
                    hasCollision = parent.buckets != null
                            && parent.find(ch) != null;
                }
                if (!hasCollision) {
                    savedPageIdx = 1;
                }
                int newPageIndex = charPos < tokenCharCount - 1 ? -1 : i;
                char storeChar = ch;
                TrieNode child = parent.buckets == null ? null : parent
                        .find(storeChar);
                if (child == null) {
                    child = new TrieNode(parent.owner);
                    child.ch = storeChar;
                    child.pageIndex = newPageIndex;
                    if (parent.buckets == null) {
                        int calculated = 16 / (1 << charPos);
                        int initialCount = calculated < 2 ? 2 : calculated;
                        parent.bucketCount = initialCount | 1;
                        while (parent.bucketCount % 2 == 0
                                || !isPrime(parent.bucketCount)) {
                            parent.bucketCount += 2;
                        }
                        parent.buckets = new TrieNode[parent.bucketCount];
                    }
                    int bucketIndex = parent.hashIndex(storeChar);
                    child.next = parent.buckets[bucketIndex];
                    parent.buckets[bucketIndex] = child;
                } else if (child.pageIndex == -1 && newPageIndex != -1) {
                    child.pageIndex = newPageIndex;
                }
                parent = child;
                charPos++;
            }
            i++;
        }
        return root;
    }

    // Trial division by odd divisors; callers only pass odd numbers
    private static boolean isPrime(int n) {
        for (int divisor = 3; divisor * divisor <= n; divisor += 2) {
            if (n % divisor == 0) {
                return false;
            }
        }
        return true;
    }

}
