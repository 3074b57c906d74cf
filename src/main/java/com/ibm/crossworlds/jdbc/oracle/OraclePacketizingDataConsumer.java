package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.util.UtilBufferedDataConsumer;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilPacketizingDataConsumer;

public class OraclePacketizingDataConsumer extends UtilPacketizingDataConsumer {

  private static String footprint = "$Revision:   3.0.2.0  $";

  private int NSPacketType;

  int savedPacketSizeFieldPos, savedMoreToComeFieldPos;

  /**
   * The packet size set in the superclass is always one more than this value: 2047 gives 2048, and
   * setMaxPacketSize(4095) gives 4096.
   */
  private int maxPacketSize = 2047;


  public OraclePacketizingDataConsumer(UtilBufferedDataConsumer buffDataConsumer) {
    super(buffDataConsumer, 2048);

  }


  public void setMaxPacketSize(int size) {
    maxPacketSize = size;
    super.setPacketSize(size + 1);
  }

  public void setNSPTPacketType(int nsptype) {
    NSPacketType = nsptype;
  }

  /**
   * Writes out a dummy header, which should contain the packet type.  Also
   * saves the position for the packet size and more bits fields
   */
  protected void signalStartOfPacket() throws UtilException {
    // The 8-byte header is: a 2-byte length, two zero bytes, the type byte, a zero byte and two
    // zero bytes. The length position is saved so it can be patched when the packet ends.
    savedPacketSizeFieldPos = ((UtilBufferedDataConsumer) super.dataConsumerObject).getPosition();
 
    // The full packet size is written as a placeholder. It stays only if the packet ends up
    // completely full.
    writeInt16(super.packetSize); 
     
    writeInt16(0x00);
    writeInt8(NSPacketType);
    writeInt8(0x00);
    writeInt16(0x00);
    
    // data packets carry an extra flags field after the header
    if (NSPacketType == 6) {
      if (super.numPacketsCreatedSinceSend > 0) {
        super.dataConsumerObject.putByte((byte)0x00);  
       
    
        savedMoreToComeFieldPos = ((UtilBufferedDataConsumer) super.dataConsumerObject).getPosition();
        
        super.dataConsumerObject.putByte((byte)0x00);    // placeholder for the "more" flag
            
        super.numBytesInCurrentPacket+= 2;
      }
      else {
        savedMoreToComeFieldPos = ((UtilBufferedDataConsumer) super.dataConsumerObject).getPosition() + 1;
      }
    }
      
    
     // The header counts toward the packet size, just like payload bytes.
     super.numBytesInCurrentPacket += 8;    
    
  }

  public void signalEndOfPacket(boolean isLastPacket) throws UtilException {
    /*
     * There are 3 possible packet sizes: if numBytesInCurrentPacket < packetSize
     * then its the last packet If numBytesInCurrentPacket = packetSize then
     * its somewhere in the middle of the message > packetSize can't happen
     */
    if (super.numBytesInCurrentPacket < super.packetSize) {
      ((UtilBufferedDataConsumer) super.dataConsumerObject).setPosition(savedPacketSizeFieldPos);
      // A short packet gets its real length written over the placeholder.
      writeInt16(super.numBytesInCurrentPacket);
      ((UtilBufferedDataConsumer) super.dataConsumerObject).setPosition(Integer.MAX_VALUE);
    } else if (super.numBytesInCurrentPacket == super.packetSize) {
      // set the "more" flag
      ((UtilBufferedDataConsumer) super.dataConsumerObject).setPosition(savedMoreToComeFieldPos);
      // A full packet keeps the placeholder length and sets the "more" flag to 32.
      writeInt8(32);
      ((UtilBufferedDataConsumer) super.dataConsumerObject).setPosition(Integer.MAX_VALUE);
    }
  }

  protected void writeInt8(int value) throws UtilException {
    super.dataConsumerObject.putByte((byte) (value));
  }

  protected void writeInt16(int value) throws UtilException {
    // Big-endian byte order: 0x07FF is written as 0x07, then 0xFF.
    super.dataConsumerObject.putByte((byte) ((value >> 8) & 0xff));
    super.dataConsumerObject.putByte((byte) ((value >> 0) & 0xff));
  }
}
