package com.nornenex.ezhouxing.util;

public final class Base64Codec
{

    /**
     * Index table for decoding Base64 characters
     */
    private static byte[] decodeTable;

    /**
     * Character used to pad encoded Base64 strings
     */
    private static char padChar = '=';

    /**
     * Table containing the 64 Base64 characters; the gesture screens read their cell keys from it
     */
    public static char encodeTable[];

    static
    {
        decodeTable = new byte[128];
        encodeTable = new char[64];
        for (int i = 0; i < 128; i++)
            decodeTable[i] = -1;

        for (int i = 'Z'; i >= 'A'; i--)
            decodeTable[i] = (byte)(i - 65);

        for (int i = 'z'; i >= 'a'; i--)
            decodeTable[i] = (byte)((i - 97) + 26);

        for (int i = '9'; i >= '0'; i--)
            decodeTable[i] = (byte)((i - 48) + 52);

        decodeTable[43] = 62;
        decodeTable[47] = 63;
        for (int i = 0; i <= 25; i++)
            encodeTable[i] = (char)(65 + i);

        for (int i = 26; i <= 51; i++)
            encodeTable[i] = (char)(97 + -26 + i);

        for (int i = 52; i <= 61; i++)
            encodeTable[i] = (char)(48 + -52 + i);

        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    /**
     * Strip whitespace from input
     *
     * @param data Input which contains Base64 characters and arbitrary
     *             whitespace
     * @return The number of non-whitespace characters, which are moved to
     *         the front of the input
     */
    private static int stripWhitespace(char[] data)
    {
        if (data == null)
            return 0;
        int count = 0;
        for (char aData : data) {
            if (!isWhitespace(aData))
                data[count++] = aData;
        }
        return count;
    }

    /**
     * Determine whether a character is a whitespace character
     */
    private static boolean isWhitespace(char ch)
    {
        return (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t');
    }

    /**
     * Encodes raw bytes into a Base64 String.
     *
     * @param binaryData The raw bytes
     * @return The Base64 encoded String, padded with '='
     */
    public static String encode(byte[] binaryData)
    {
        if (binaryData == null)
            return null;
        int len = binaryData.length;
        char encodedData[] = new char[(len + 2) / 3 * 4];
        int encodedIndex = 0;
        for (int i = 0; i < len; i += 3) {
            int b1 = binaryData[i] & 0xff;
            int b2 = i + 1 < len ? binaryData[i + 1] & 0xff : 0;
            int b3 = i + 2 < len ? binaryData[i + 2] & 0xff : 0;
            encodedData[encodedIndex++] = encodeTable[b1 >> 2];
            encodedData[encodedIndex++] = encodeTable[(b1 & 3) << 4 | b2 >> 4];
            encodedData[encodedIndex++] = i + 1 < len ? encodeTable[(b2 & 0xf) << 2 | b3 >> 6] : padChar;
            encodedData[encodedIndex++] = i + 2 < len ? encodeTable[b3 & 0x3f] : padChar;
        }
        return new String(encodedData);
    }

    /**
     * <p>Converts a Base64 encoded String into raw bytes.</p>
     * <p/>
     * <p>Note that any whitespace contained in the input String will be silently
     * ignored.</p>
     *
     * @param encodedString A Base64 encoded String
     * @return The raw bytes
     */
    public static byte[] decode(String encodedString)
    {
        byte result[] = null;

        if (encodedString != null) {
            char characters[] = encodedString.toCharArray();
            int len = stripWhitespace(characters);
            if (len % 4 != 0) {
                return null;
            }
            int numberQuadruple = len / 4;
            if (numberQuadruple == 0)
                return new byte[0];
            byte decodedData[] = new byte[numberQuadruple * 3];
            int encodedIndex = 0;
            int dataIndex = 0;
            // handle just the first n-1 quadruple
            char firstCh;
            char secondCh;
            char thirdCh;
            char fourthCh;
            for (int i = 0; i < numberQuadruple - 1; i++) {
                firstCh = characters[encodedIndex++];
                if (!isBase64Char(firstCh))
                    return null;
                secondCh = characters[encodedIndex++];
                if (!isBase64Char(secondCh))
                    return null;
                thirdCh = characters[encodedIndex++];
                if (!isBase64Char(thirdCh))
                    return null;
                fourthCh = characters[encodedIndex++];
                if (!isBase64Char(fourthCh))
                    return null;
                byte b1 = decodeTable[firstCh];
                byte b2 = decodeTable[secondCh];
                byte b3 = decodeTable[thirdCh];
                byte b4 = decodeTable[fourthCh];
                decodedData[dataIndex++] = (byte)(b1 << 2 | b2 >> 4);
                decodedData[dataIndex++] = (byte)((b2 & 0xf) << 4 | 0xf & b3 >> 2);
                decodedData[dataIndex++] = (byte)(b3 << 6 | b4);
            }

            // handle the last quadruple
            firstCh = characters[encodedIndex++];
            if (!isBase64Char(firstCh))
                return null;
            secondCh = characters[encodedIndex++];
            if (!isBase64Char(secondCh))
                return null;
            thirdCh = characters[encodedIndex++];
            fourthCh = characters[encodedIndex++];
            if (isBase64Char(thirdCh) && isBase64Char(fourthCh)) {
                byte b1 = decodeTable[firstCh];
                byte b2 = decodeTable[secondCh];
                byte b3 = decodeTable[thirdCh];
                byte b4 = decodeTable[fourthCh];
                decodedData[dataIndex++] = (byte)(b1 << 2 | b2 >> 4);
                decodedData[dataIndex++] = (byte)((b2 & 0xf) << 4 | 0xf & b3 >> 2);
                decodedData[dataIndex++] = (byte)(b3 << 6 | b4);
                result = decodedData;
            } else if (isPadChar(thirdCh) && isPadChar(fourthCh)) {
                byte b1 = decodeTable[firstCh];
                byte b2 = decodeTable[secondCh];
                if ((b2 & 0xf) != 0)
                    return null;
                byte tmp[] = new byte[3 * (numberQuadruple - 1) + 1];
                System.arraycopy(decodedData, 0, tmp, 0, 3 * (numberQuadruple - 1));
                tmp[dataIndex] = (byte)(b1 << 2 | b2 >> 4);
                result = tmp;
            } else if (!isPadChar(thirdCh) && isPadChar(fourthCh)) {
                byte b1 = decodeTable[firstCh];
                byte b2 = decodeTable[secondCh];
                byte b3 = decodeTable[thirdCh];
                if ((b3 & 3) != 0)
                    return null;
                byte tmp[] = new byte[3 * (numberQuadruple - 1) + 2];
                System.arraycopy(decodedData, 0, tmp, 0, 3 * (numberQuadruple - 1));
                tmp[dataIndex++] = (byte)(b1 << 2 | b2 >> 4);
                tmp[dataIndex] = (byte)((b2 & 0xf) << 4 | 0xf & b3 >> 2);
                result = tmp;
            }
        }
        return result;
    }

    /**
     * Determines whether the character is a pad character used
     * to pad the end of Base64 encoded Strings.
     *
     * @param ch The character being tested
     */
    private static boolean isPadChar(char ch)
    {
        return ch == padChar;
    }

    /**
     * Determines whether a character is in the Base64
     * characters table
     *
     * @param ch The character being tested
     */
    private static boolean isBase64Char(char ch)
    {
        if (ch >= '\200')
            return false;
        return decodeTable[ch] != -1;
    }

}
