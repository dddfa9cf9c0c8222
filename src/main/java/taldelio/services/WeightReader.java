/*
 * Reads newline-terminated ASCII lines from a serial port through RXTX and pulls a decimal value
 * from fixed character positions of each line that differs from the previous one. openSerialPort
 * must run first: it opens and configures the port, keeps its streams in fields and registers this
 * object as the port's listener, so RXTX then calls serialEvent whenever data is available.
 * serialEvent builds lines across calls in tmp_input and compares them with old_input. The
 * remaining methods handle fixed 253-byte packets that start with a three-byte preamble.
 * correctSerialPacketData uses findPacketStart to realign buffers into m_CorrectedBufferData,
 * getDataBuffer hands out a copy of it, and writeSerialData sends bytes out.
 */
package taldelio.services;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

public class WeightReader implements SerialPortEventListener
{       
    /**
     * Static and shared by every instance; openSerialPort declares its own local portId, so it
     * never writes this field.
     */
    static CommPortIdentifier portId;
    static Enumeration portList;
 
    InputStream inputStream;
    OutputStream outputStream;
    SerialPort serialPort;
    
	byte[] m_ReadBuffer = new byte [253];
	/**
	 * Three-byte marker that findPacketStart looks for to locate the start of a packet.
	 */
	byte[] m_Preamble = new byte[]{ (byte)0xFF, (byte)0xFE, (byte)0xFF };
	byte[] m_LastBuffer = new byte[253],
		   m_CurrentBuffer = new byte[253],
		   m_CorrectedBufferData = new byte [253],
		   m_TmpReadBuffer = new byte [253];
	int m_BytesRxed = -1;
	/**
	 * Static and volatile, so one running total is shared by all instances and every thread sees
	 * the latest value.
	 */
	static volatile int m_TotalBytesRead = 0;
	boolean m_GetHeader = true;
	boolean m_GetTail = false;
	int m_HeaderOffset = 0;
	
	/**
	 * Moves from 0 to 1 on the first misaligned buffer and is never reset, so after that each
	 * misaligned buffer is merged with the one before it.
	 */
	int m_PacketProcessIndicator = 0;
	/**
	 * Counts how many packet IDs did not follow the previous ID by exactly one.
	 */
	int m_PacketIDCount = 0;
	int m_LastPacketID = 0;

     String current_input = "";
     String tmp_input = "";
     String old_input = "";
    String logText = "";
    
    static final int SPACE_ASCII = 32;
    static final int DASH_ASCII = 45;
    static final int NEW_LINE_ASCII = 10;
    
    DecimalFormat decimalFormat = new DecimalFormat("#.###"); 
    
    public void openSerialPort(String SerialPortID)
    {
    	System.out.println("Attempting to open Serial Port...");
		// Puts the requested port id into the system property that RXTX reads for its list of
		// serial ports, so the lookup below can find that port.
		System.setProperty( "gnu.io.rxtx.SerialPorts", SerialPortID );
		CommPortIdentifier portId = null;
        try {
     		portId = CommPortIdentifier.getPortIdentifier( SerialPortID );
		} catch ( NoSuchPortException e1 ) {
			e1.printStackTrace();
			return;
		}
     	 			
    	try
        {
             // Opens the port under the owner name "SerialInterface" and waits up to 5000 ms if
             // another owner holds it.
             serialPort = (SerialPort) portId.open("SerialInterface", 5000);
        }
        catch (PortInUseException e)
        {
        System.out.println(e);
        return;
        }
        try
        {
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        }
        catch (IOException e)
        {
        // If the streams cannot be obtained, the method still goes on to configure the port.
        System.out.println(e);
        }
        try
        {
            // 9600 baud with 8 data bits, 1 stop bit and no parity, with RTS/CTS flow control in
            // both directions.
            serialPort.setSerialPortParams(9600,
                                           SerialPort.DATABITS_8,
                                           SerialPort.STOPBITS_1,
                                           SerialPort.PARITY_NONE);
            serialPort.setInputBufferSize( 0 );
            serialPort.setFlowControlMode( SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT );
    		serialPort.setRTS( true );
            serialPort.notifyOnDataAvailable( true );
            try
            {
            	// Registers this object so that RXTX calls serialEvent for the data-available
            	// notifications enabled just above.
            	serialPort.addEventListener( this );
            } catch ( TooManyListenersException e )
            {e.printStackTrace();}
            
                      
        }
        catch (UnsupportedCommOperationException e)
        {System.out.println(e);}
       
        
    }
    
    public void serialEvent(SerialPortEvent evt)
    {
        
        if(evt.getEventType() == SerialPortEvent.DATA_AVAILABLE)
        {
            try
            {
                // Reads one byte per notification. read() returns an int, so the cast turns an
                // end-of-stream -1 into the byte 0xFF.
                byte singleData = (byte)inputStream.read();
            
                if(singleData != NEW_LINE_ASCII)
                {                
                    // Decodes each byte on its own with the platform default charset, so only
                    // single-byte characters come through intact.
                    tmp_input = tmp_input+new String(new byte[]{singleData});
                    
                }
                else
                {
                    // A newline ends the line. The newline itself is never stored, and tmp_input
                    // is cleared so the next line starts empty.
                    current_input = tmp_input;
                    tmp_input = "";
                    System.out.println(current_input);
                    
                    if(!old_input.equalsIgnoreCase(current_input))
                    {
                        // old_input is updated before parsing, so a line that fails to parse is
                        // not parsed again if it is repeated.
                        old_input = current_input;
                        System.out.println(current_input);
                        System.out.println(current_input.substring(7, 12));
                        // Reads characters 7 to 11 and rounds the value to three decimals. For
                        // example, "12.35" becomes Math.round(12350.0) / 1000.0 = 12.35. A line
                        // shorter than 12 characters or a non-numeric field throws, and the catch
                        // below logs it.
                        float f = (float)(Math.round(Float.parseFloat(current_input.substring(7, 12))*1000)/1000.0);
                   }
                        
                }
                
            }
            catch (Exception e)
            {
                logText = "Failed to read data. (" + e.toString() + ")";
                System.out.println(logText);
            }
        }
    }

    public void serialfEvent(SerialPortEvent e)
    {	
    	int lNumBytes = -1,
    		lBufferPos = 0;
    	try {
    		switch ( e.getEventType() )
    		{
	    		case SerialPortEvent.DATA_AVAILABLE: 		    				
	    				try{
                            byte singleData = (byte)inputStream.read(m_TmpReadBuffer);
                            tmp_input = tmp_input+new String(new byte[]{singleData});
	    				} catch ( IOException ex ) { ex.printStackTrace(); }    	
	    				if ( lNumBytes != -1 )
	    				{
	    					System.out.println( "lNumBytes: " + lNumBytes );
	    					if ( lNumBytes >= 253 || m_TotalBytesRead >= 253 )	    				
	    					{
	    						m_BytesRxed = lNumBytes;
	    						m_TotalBytesRead = 0;
			    				if ( correctSerialPacketData( m_ReadBuffer, 253 ) )
			    				{
			    					String lDataString = new String( m_CorrectedBufferData );		    				
				    				String s;
				    				// Splits the corrected packet on commas. Only the third token
				    				// (index 2) is read, as a packet ID, and then the loop stops.
				    				StringTokenizer st = new StringTokenizer( lDataString, "," );
				    				int lTolkenCtr = 0,
				    					lPacketID = 0;
				    				try {
				    					while ( st.hasMoreTokens() )
				        				{
				        					s = st.nextToken();
				        					s = s.trim();
				        					if ( lTolkenCtr == 2 )
				        					{
				        						lPacketID = Integer.parseInt( s );
				        						
				        						// For example, if the last ID was 5 and this one is
				        						// 7, the gap counter goes up. The new ID becomes the
				        						// reference either way. A non-numeric token is
				        						// silently ignored.
				        						if ( lPacketID != ( m_LastPacketID + 1 ) )
				        						{
				        							m_PacketIDCount ++;
				        							System.out.println("PacketID @ SerialReader: " + m_PacketIDCount);
				        						}
				        						m_LastPacketID = lPacketID;
				        						break;
				        					}
				        					lTolkenCtr ++ ;				        						        				
				        				}
				    				} catch ( NumberFormatException e1 ) {}
			    							    					
			    				}
	    					}	    					
	    				}
	    				
	    		// The DATA_AVAILABLE case falls through to here, and every other event type does
	    		// nothing.
	    		default:
	    			break;
    		}
    	} catch ( Exception ex ) { ex.printStackTrace(); }
    }
    
    /**
     * Returns the stored count and resets it to 0. Before any count has been stored it returns -1.
     */
    int getBytesReceived()
    {
    	int lTmp = m_BytesRxed;
    	m_BytesRxed = 0;
    	return lTmp;
    }
    
	/**
	 * Returns the first index i at which DataPacket[i..i+2] equals the preamble, or -1. The loop
	 * stops at packetSize - 3, so i + 2 stays inside the array as long as packetSize is no larger
	 * than its length. Example: FF FE FF at index 1 gives 1.
	 */
	int findPacketStart( byte[] DataPacket, int packetSize )
	{
		int index = -1;
		
		for ( int i = 0; i < packetSize - 2; i++ )
		{
			if ( DataPacket[ i ] == m_Preamble[ 0 ] 
			  && DataPacket[ i + 1 ] == m_Preamble[ 1 ] 
			  && DataPacket[ i + 2 ] == m_Preamble[ 2 ] )
			{
				index = i;
				return index;
			}
		}
		return index;
	}
			
	boolean correctSerialPacketData( byte[] DataPacket, int packetSize )
	{
		int lPacketStartPosition = 0;

		lPacketStartPosition = findPacketStart( DataPacket, packetSize );

		// A packet that already starts at index 0 is copied as it is, and the method returns true.
		if ( lPacketStartPosition == 0 )
		{
			m_CorrectedBufferData = Arrays.copyOfRange( DataPacket, lPacketStartPosition, packetSize );			
			return true;
		}
		else if ( lPacketStartPosition != -1 && m_PacketProcessIndicator == 0 )
		{
			// The first misaligned buffer is only stored. The method returns false until a second
			// misaligned buffer arrives to combine with it.
			m_LastBuffer = Arrays.copyOfRange( DataPacket, 0, packetSize );					
			m_PacketProcessIndicator++;
		}
		else if ( lPacketStartPosition != -1 && m_PacketProcessIndicator == 1)	// combine last buffer and current buffer
		{
			m_CurrentBuffer = Arrays.copyOfRange( DataPacket, 0, packetSize );

			int lLastPacketStartPosition = findPacketStart( m_LastBuffer, packetSize );
			// Example with packetSize 253 and the last start at 100: 152 bytes (100..251) go to
			// positions 0..151. lCurrArrayPos is 153 and lCurrentBytesToCopy is 101, so if the
			// current buffer's preamble is past index 1, bytes 0..99 of the current buffer fill
			// positions 153..252.
			int lLastBytesToCopy = packetSize - 1 - lLastPacketStartPosition;
			System.arraycopy( m_LastBuffer, lLastPacketStartPosition, m_CorrectedBufferData, 0, lLastBytesToCopy );				

			int lCurrentPacketStartPosition = findPacketStart( m_CurrentBuffer, packetSize );
			int lCurrentBytesToCopy = packetSize - ( packetSize - 1 - lLastPacketStartPosition );

			int lCheckQty = lLastBytesToCopy + lCurrentBytesToCopy;

			int lCurrArrayPos = packetSize - lLastPacketStartPosition;

			if ( lCurrentPacketStartPosition > 1 )
			{
				System.arraycopy( m_CurrentBuffer, 0, m_CorrectedBufferData, lCurrArrayPos, lCurrentBytesToCopy - 1 );
			}		
			else
			{
				System.arraycopy( m_CurrentBuffer, 0, m_CorrectedBufferData, lCurrArrayPos, 1 );
			}
			// The current buffer becomes the "last" buffer for the next merge.
			m_LastBuffer = Arrays.copyOfRange( m_CurrentBuffer, 0, packetSize );			
			return true;						
		}
		// Reached when no preamble is found, and also for the first misaligned buffer.
		return false;
	}
	
	void writeSerialData( byte[] DataToWrite, int BytesToWrite ) throws IOException
	{
		// Overwrites the caller's first byte with 0xFF before sending. Needs outputStream set by
		// openSerialPort.
		DataToWrite[0] = (byte) 0xFF;
		outputStream.write( DataToWrite, 0, BytesToWrite );
		outputStream.flush();
	}
	
	public byte[] getDataBuffer(){ 
		// Returns a copy, so callers cannot change the internal buffer.
		return m_CorrectedBufferData.clone();
	}
	
}
