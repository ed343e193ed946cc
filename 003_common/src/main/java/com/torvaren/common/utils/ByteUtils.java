/*
 * Static helpers for binary fields: reading and writing 16- and 32-bit values at an offset in big-
 * or little-endian order, widening signed Java integers to unsigned ranges, reading and setting
 * bit fields in a byte, and rendering bytes as hex or binary text. It also holds small string
 * helpers for file paths, left padding, digit-only timestamps and number parsing. The only state
 * is constant masks and lookup tables, so calls are independent of each other. No method checks
 * array bounds, so callers must pass offsets with enough bytes left. Bit positions count from the
 * least significant bit, except in getIntOnBit, which counts from the most significant.
 */
package com.torvaren.common.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtils {
	private ByteUtils() { }
	
	/**
	 * Entry i is the single-bit mask 1 << i, so indexes 0 to 7 address bits from least to most
	 * significant; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] BYTE_MASKED_ARRAY = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
	
	/**
	 * Fills dest with the UTF-8 bytes of data, cut off at dest.length and zero-padded after that;
	 * a 4-byte dest with "ab" ends up as 0x61 0x62 0 0. The cut can split a multi-byte character.
	 */
	public static void copyStringToByteArray(byte[] dest, String data) {
		// Require UTF-8 encoding!
		byte[] byteData = data.getBytes(StandardCharsets.UTF_8);
		
		int size = dest.length;
		
		int ii;
		
		for(ii = 0; ii < byteData.length && ii < size; ii++) {
			dest[ii] = byteData[ii];
		}
		
		for(int jj = ii; jj < size; jj++) {
			dest[jj] = 0;
		}		
	}

	/**
	 * Reads two bytes big-endian as a signed value; the low byte is masked so its sign does not
	 * spill into the high byte, e.g. 0xFF 0x80 gives 0xFF80, which is -128.
	 */
	public static short getShort(byte[] data, int start) {
	    return  (short) ((data[start] << 8) | (data[start + 1] & 0xFF));
	}

    /**
     * Same as getShort with the byte order reversed: data[start] is the low byte.
     */
    public static short getShortLE(byte[] data, int start) {
        return  (short) ((data[start + 1] << 8) | (data[start] & 0xFF));
    }

    /**
     * Masking the shifted high byte with 0xFF00 drops its sign extension, so the result is 0 to
     * 65535; 0xFF 0x80 gives 65408.
     */
    public static int getUnsignedShort(byte[] data, int start) {
        return  (data[start] << 8  & 0xFF00) | (data[start + 1] & 0xFF);
    }

    public static int getUnsignedShortLE(byte[] data, int start) {
        return  (data[start + 1] << 8  & 0xFF00) | (data[start] & 0xFF);
    }

	/**
	 * Assembles four big-endian bytes; each term is masked to its own byte lane so a negative byte
	 * cannot set bits above that lane.
	 */
	public static int getInt(byte[] data, int start) {
	    return  (data[start] << 24 & 0xFF000000) |
	            (data[start + 1] << 16 & 0xFF0000) |
                (data[start + 2] << 8  & 0xFF00) |
                (data[start + 3] & 0xFF);
	}
	
    /**
     * Little-endian counterpart of getInt: data[start] is the least significant byte.
     */
    public static int getIntLE(byte[] data, int start) {
        return  (data[start + 3] << 24 & 0xFF000000) |
                (data[start + 2] << 16 & 0xFF0000) |
                (data[start + 1] << 8  & 0xFF00) |
                (data[start] & 0xFF);
    }
    
    /**
     * The long mask widens the first term and clears its sign-extended upper bits, so the result
     * stays in 0 to 4294967295; 0xFF 0 0 1 gives 4278190081. The other terms are masked before
     * widening and are never negative.
     */
    public static long getUnsignedInt(byte[] data, int start) {
        return  (data[start] << 24 & 0x000000FF000000L) |
                (long) (data[start + 1] << 16 & 0xFF0000) |
                (long) (data[start + 2] << 8  & 0xFF00) |
                (long) (data[start + 3] & 0xFF);
    }

    public static long getUnsignedIntLE(byte[] data, int start) {
        return  (data[start + 3] << 24  & 0x000000FF000000L) |
                (long) (data[start + 2] << 16 & 0xFF0000) |
                (long) (data[start + 1] << 8 & 0xFF00) |
                (long) (data[start] & 0xFF);
    }
    
    /**
     * Writes the low 32 bits of val big-endian at start and drops any higher bits, the inverse of
     * getUnsignedInt.
     */
    public static void setUnsignedInt(byte[] data, int start, long val) {
        data[start]     = (byte) ((val >> 24) & 0xFF);
        data[start + 1] = (byte) ((val >> 16) & 0xFF);
        data[start + 2] = (byte) ((val >>  8) & 0xFF);
        data[start + 3] = (byte)  (val & 0xFF);
    }

    /**
     * Writes the low 16 bits of val big-endian; higher bits are dropped.
     */
    public static void setUnsignedShort(byte[] data, int start, int val) {
        data[start]     = (byte) ((val >> 8) & 0xFF);
        data[start + 1] = (byte)  (val & 0xFF);
    }

    /**
     * Little-endian writers put the least significant byte at data[start].
     */
    public static void setUnsignedIntLE(byte[] data, int start, long val) {
        data[start + 3] = (byte) ((val >> 24) & 0xFF);
        data[start + 2] = (byte) ((val >> 16) & 0xFF);
        data[start + 1] = (byte) ((val >>  8) & 0xFF);
        data[start]     = (byte)  (val & 0xFF);
    }
	
    public static void setUnsignedShortLE(byte[] data, int start, int val) {
        data[start + 1] = (byte) ((val >> 8) & 0xFF);
        data[start]     = (byte)  (val & 0xFF);
    }
    
	/**
	 * Widening helpers treat the source as unsigned, e.g. byte -1 becomes 255 and int -1 becomes
	 * 4294967295.
	 */
	public static int byteToInt(byte srcValue) {
		return srcValue & 0xFF;
	}
	
	public static int shortToInt(short srcValue) {
		return srcValue & 0xFFFF;
	}
	public static long intToLong(int srcValue) {
		return (long) srcValue & 0xFFFFFFFFL;
	}

	/**
	 * Keeps only the low 32 bits, so values from 2^31 up come back negative: 0xFFFFFFFFL gives -1.
	 */
	public static int longToInt(long srcValue) {
		return (int) (srcValue & 0xFFFFFFFFL);
	}
	
	/**
	 * Masking first keeps a negative byte to eight digits instead of a sign-extended string; the
	 * width format pads on the left with spaces, which are then turned into zeros.
	 */
	public static String byteToBitString(byte srcValue) {
		return String.format("%8s", Long.toBinaryString(srcValue & 0xff)).replace(' ', '0');
	}

	public static String shortToBitString(short srcValue) {
		return String.format("%16s", Long.toBinaryString(srcValue & 0xffff)).replace(' ', '0');
	}

	public static String intToBitString(int srcValue) {
		return String.format("%32s", Integer.toBinaryString(srcValue)).replace(' ', '0');
	}

	public static String longToBitString(long srcValue) {
		return String.format("%64s", Long.toBinaryString(srcValue)).replace(' ', '0');
	}
	
	/**
	 * Builds a mask of bits beginBitDigit..endBitDigit and shifts them down: 0xB4 with 2 and 4
	 * gives mask 0x1C, 0xB4 & 0x1C = 0x14, shifted right by 2 gives 5. A begin above end leaves
	 * the mask 0, so the result is 0.
	 */
	public static int extractBits(byte srcValue, int beginBitDigit, int endBitDigit) {
		int maskedValue = 0;
		
		for(int idx = beginBitDigit; idx <= endBitDigit; idx++) {
			maskedValue += BYTE_MASKED_ARRAY[idx];
		}
		
		return (srcValue & maskedValue) >> beginBitDigit;
	}
	
	public static int extractBit(byte srcValue, int bitDigit) {
		return ((srcValue & BYTE_MASKED_ARRAY[bitDigit]) == BYTE_MASKED_ARRAY[bitDigit]) ? 1 : 0;
	}
	
	/**
	 * Compares the unsigned byte after masking with compareValue and returns -1, 0 or 1; 0xA5 with
	 * mask 0xF0 gives 0xA0, which is above 0x80, so the result is 1.
	 */
	public static int compareMaskedValue(byte srcValue, int maskValue, int compareValue) {
		int resultValue = byteToInt(srcValue) & maskValue;
		
		return (resultValue == compareValue) ? 0 : ((resultValue > compareValue) ? 1 : -1);
	}
	
	/**
	 * Drops everything from the last '.' onward, then removes every '-', ':' and space, so
	 * "12:30:45.123" becomes "123045".
	 */
	public static String convertCustomDateTime(String strDate) {
		String convertDate = strDate;
		
		if(convertDate.lastIndexOf(".") != -1) {
			convertDate = convertDate.substring(0, convertDate.lastIndexOf("."));
		}
		
		return convertDate.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
	}
	
    /**
     * Returns null for null or empty input. Each pair of hex digits becomes one byte, so an odd
     * trailing digit is ignored; "7F80" gives 0x7F then 0x80 (-128). A non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexToByteArray(String hex) {
    	if(hex == null || hex.length() == 0) {
    		return null;
    	} else {
    		byte[] ba = new byte[hex.length() / 2];
    		
    		for (int i = 0; i < ba.length; i++) {
    			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    		}
    		
    		return ba;
    	}
    }
    
    /**
     * Null or empty input gives "". Otherwise the text starts with CRLF and shows up to 16 bytes
     * per row, each as two uppercase digits and a space, with every row ended by CRLF.
     */
    public static String byteArrayToHex(byte[] aData) {  
    	if(aData == null || aData.length == 0) {
    		return "";
		}

		int dataLength = aData.length;
		int line = dataLength / 16;

		StringBuffer sb = new StringBuffer(dataLength * 3 + line);
		sb.append("\r\n");

		for (int ii = 0; ii < dataLength; ii += 16) {
			for (int jj = 0; jj < 16; jj++) {
				int pos = ii + jj;

				if (pos >= dataLength) {
					break;
				}
				
				// Prefixing "0" and keeping the last two characters pads one-digit values: 0x0A
				// becomes "0A", while 0xFF gives "0FF" and then "FF".
				String hexNumber = "0" + Integer.toHexString(0xff & aData[pos]).toUpperCase();
				
				sb.append(hexNumber.substring(hexNumber.length() - 2));
				sb.append(" ");
			}

			sb.append("\r\n");
		}

		return sb.toString();
    }
    
    /**
     * Encodes length as two big-endian bytes; 300 gives 300 / 256 = 1 and 300 % 256 = 44, i.e.
     * 0x01 0x2C. Only 0 to 65535 fit, and larger values lose their high bits in the byte cast.
     */
    public static byte[] intToShortBytes(int length) {
    	byte[] bytes = new byte[2]; 
    	
    	if(length > 255) {
    		bytes[0] = (byte) (length / 256); 
    		bytes[1] = (byte) (length % 256);
    	} else { 
    		bytes[0] = 0x00;
    		bytes[1] = (byte) length; 
    	} 
    	
    	return bytes;	
	} 	
    
    // Extracts length bits starting at bit offset (counted from the most significant bit)
    public static int getIntOnBit(int n, int offset, int length) {
        // Shifts the field down to the bottom and keeps length low bits: n 0xABCD0000 with offset
        // 4 and length 8 shifts right by 20 to 0xABC, then masks to 0xBC.
        return ((n >> (32 - offset - length)) & ~(0xFFFFFFFF << length) );
    }
    
    // HEX DUMP 처리 관련 - START
	final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	
    /**
     * Masks of the n lowest bits, which the bit-field helpers use to turn a bit count into a mask.
     */
    public static final int BIT_1 = (1 << 1) - 1; // 0000 0001
    public static final int BIT_2 = (1 << 2) - 1; // 0000 0011
    public static final int BIT_3 = (1 << 3) - 1; // 0000 0111
    public static final int BIT_4 = (1 << 4) - 1; // 0000 1111
    public static final int BIT_5 = (1 << 5) - 1; // 0001 1111
    public static final int BIT_6 = (1 << 6) - 1; // 0011 1111
    public static final int BIT_7 = (1 << 7) - 1; // 0111 1111
    public static final int BIT_8 = (1 << 8) - 1; // 1111 1111
    public static final int BIT_9 = (1 << 9) - 1; // 1 1111 1111
    public static final int BIT_10 = (1 << 10) - 1; // 11 1111 1111
    public static final int BIT_11 = (1 << 11) - 1; // 111 1111 1111
    public static final int BIT_12 = (1 << 12) - 1; // 1111 1111 1111
    public static final int BIT_13 = (1 << 13) - 1; // 1 1111 1111 1111
    public static final int BIT_14 = (1 << 14) - 1; // 11 1111 1111 1111
    public static final int BIT_15 = (1 << 15) - 1; // 111 1111 1111 1111
    public static final int BIT_16 = (1 << 16) - 1; // 1111 1111 1111 1111
	
    /**
     * Writes two uppercase hex digits per byte and a separator after every bundleSize bytes; bytes
     * 01 02 03 with bundleSize 2 give "0102 03". A trailing separator is removed by trim only if
     * it is a space or another character at or below ' '. A bundleSize of 0 throws
     * ArithmeticException.
     */
    public static String bytesToHex(byte[] bytes, int bundleSize, char seperator) {
    	char[] hexChars = new char[bytes.length * 2 + bytes.length / bundleSize];
    	
    	for ( int j = 0, k = 1; j < bytes.length; j++, k++ ) {
        	int v = bytes[j] & 0xFF;
        	
    		// Each full bundle before byte j adds one separator slot, so the array size and these
    		// offsets fill every slot exactly.
    		int start = j * 2 + (j / bundleSize);
    		
        	hexChars[start] = HEX_ARRAY[v >>> 4];
            hexChars[start + 1] = HEX_ARRAY[v & 0x0F];

            if(k % bundleSize == 0) {
            	hexChars[start + 2] = seperator;    
            }
    	}
    	
    	return new String(hexChars).trim();
    }

    public static String bytesToHex(byte[] bytes, int bundleSize) {
    	return bytesToHex(bytes, bundleSize, ' ');
    }
    
    public static String byteToHex(byte b)
    {
    	String hexNumber = "0" + Integer.toHexString(0xff & b).toUpperCase();
    	
    	return hexNumber.substring(hexNumber.length() - 2);
    }  
    // HEX DUMP 처리 관련 - END
    
    public static int convertNotNullStringToInt(String data) {
    	// Null or blank input gives 0. Other text is parsed as a long and cut to its low 32 bits,
    	// so "4294967297" gives 1; surrounding spaces make Long.valueOf throw
    	// NumberFormatException.
    	if (data == null || data.trim().length() == 0) {
    		return 0;
    	} else {
    		return Long.valueOf(data).intValue();
    	}
    }  

    /**
     * Null or blank input gives 0.0; otherwise Double.valueOf parses the text and accepts
     * surrounding whitespace.
     */
    public static double convertNotNullStringToDouble(String data) {
    	if (data == null || data.trim().length() == 0) {
    		return 0.0;
    	} else {
    		return Double.valueOf(data);
    	}
    }  
    
    /**
     * The last '/' wins, and '\\' is searched only when there is no '/'. The result keeps the
     * trailing separator, so "dir/file.txt" gives "dir/"; with no separator the whole string is
     * returned.
     */
    public static String extractFilePath(String fullPath) {
        String resultPath = fullPath;
        int lastPathIndex;

        lastPathIndex = (resultPath.lastIndexOf("/") != -1) ? resultPath.lastIndexOf("/") : resultPath.lastIndexOf("\\");       
        resultPath = (lastPathIndex != -1) ? resultPath.substring(0, lastPathIndex + 1) : resultPath; 
        
        return resultPath;
    }
    
    /**
     * Returns the part after the separator chosen as in extractFilePath, or the whole input when
     * there is none.
     */
    public static String extractFileName(String fullPath) {
        String resultPath = fullPath;
        int lastPathIndex;

        lastPathIndex = (resultPath.lastIndexOf("/") != -1) ? resultPath.lastIndexOf("/") : resultPath.lastIndexOf("\\");       
        resultPath = (lastPathIndex != -1) ? resultPath.substring(lastPathIndex + 1) : resultPath; 
        
        return resultPath;
    }
    
    /**
     * Prepends pad once for each missing character, so lpad("7", 3, "0") gives "007". A pad longer
     * than one character overshoots len, and a str already len or longer is returned unchanged.
     */
    public static String lpad(String str, int len, String pad) {
        String result = str;
        int templen = len - result.length();
        
        for (int i = 0; i < templen; i++) {
            result = pad + result;
        }
        
        return result;
    }

    /**
     * Returns 1 when bit field, counted from 0 at the least significant bit, is set in b.
     */
    public static int getBitField(byte b, int field) {
        return ((b & (1 << field)) > 0) ? 1 : 0;
    }

    /**
     * Counts 1 to 16 are replaced by masks of that many low bits; b 0x5C with field 2 and count 3
     * gives (0x5C >> 2) & 7 = 0x17 & 7 = 7. For a negative b the shift copies the sign bit, so a
     * field reaching past bit 7 reads those bits as 1.
     */
    public static int getBitField(byte b, int field, int count) {
        if(count == 1) {
        	count = BIT_1;
        } else if(count == 2) {
        	count = BIT_2;
        } else if(count == 3) {
        	count = BIT_3;
        } else if(count == 4) {
        	count = BIT_4;
        } else if(count == 5) {
        	count = BIT_5;
        } else if(count == 6) {
        	count = BIT_6;
        } else if(count == 7) {
        	count = BIT_7;
        } else if(count == 8) {
        	count = BIT_8;
        } else if(count == 9) {
        	count = BIT_9;
        } else if(count == 10) {
        	count = BIT_10;
        } else if(count == 11) {
        	count = BIT_11;
        } else if(count == 12) {
        	count = BIT_12;
        } else if(count == 13) {
        	count = BIT_13;
        } else if(count == 14) {
        	count = BIT_14;
        } else if(count == 15) {
        	count = BIT_15;
        } else if(count == 16) {
        	count = BIT_16;
        }
        
        return (b >> field) & count;
    }

    /**
     * Value 1 ORs the bit into b; value 0 and any other value leave b unchanged, so this method
     * never clears a bit.
     */
    public static byte setBitField(byte b, int field, int value) {
        if( (value == 0) || (value == 1) ) {
            b |= (value << field);
        }

        return b;
    }

    /**
     * Replaces count bits at field with value: 0xFF, field 2, count 3, value 0 gives 0xE3. A value
     * that does not fit in count bits, or field plus count above 8, leaves b unchanged.
     */
    public static byte setBitField(byte b, int field, int count, int value) {
        // Both limits are checked before any bit changes. With field at least 0, count is at most
        // 8 here. A negative value passes the range test and is then cut to its low count bits by
        // value & count.
        if( ((field + count) <= 8) && (value < Math.pow(2, count)) ) {
            if(count == 1) {
            	count = BIT_1;
            } else if(count == 2) {
            	count = BIT_2;
            } else if(count == 3) {
            	count = BIT_3;
            } else if(count == 4) {
            	count = BIT_4;
            } else if(count == 5) {
            	count = BIT_5;
            } else if(count == 6) {
            	count = BIT_6;
            } else if(count == 7) {
            	count = BIT_7;
            } else if(count == 8) {
            	count = BIT_8;
            } else if(count == 9) {
            	count = BIT_9;
            } else if(count == 10) {
            	count = BIT_10;
            } else if(count == 11) {
            	count = BIT_11;
            } else if(count == 12) {
            	count = BIT_12;
            } else if(count == 13) {
            	count = BIT_13;
            } else if(count == 14) {
            	count = BIT_14;
            } else if(count == 15) {
            	count = BIT_15;
            } else if(count == 16) {
            	count = BIT_16;
            }

            // The old field is cleared before the OR so its previous ones do not survive; with the
            // OR alone, 0xFF could never change.
            b = (byte) (b & ~((count << field)));
            b = (byte) (b | (((value & count)) << field));
        }

        return b;
    }
}
