/*
 * Handles incoming SMS broadcasts and applies messages from known relays to the app's stored data.
 * The PDUs are joined into one body, and the sender's number is used to find a Relay row through
 * RelayProvider. An SmsParser then reads the body. Its results update input and output rows, add
 * Alarm entries and stamp the relay's last update time. Each update runs in its own try block, so
 * one failing step does not stop the later ones.
 */
package com.beldabex.smarcom.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.beldabex.smarcom.Config;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.entry.InputAnalog;
import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.parser.SmsParser;
import com.beldabex.smarcom.provider.AlarmProvider;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

public class SmsReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		try {
            // Retrieve the sms message received    
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // After the loop, number holds the last part's sender and message holds all bodies
                // joined in PDU order.
                String message = "", number = "";         
                
                // A PDU is a "protocol data unit", which is the industry format for an SMS message    
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage msgs[] = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    number = msgs[i].getOriginatingAddress();
                    message += msgs[i].getMessageBody();        
                }
                message += " ";
                
                // Only the first row whose phoneNumber equals the sender is used; an unknown
                // sender leaves everything unchanged.
                Cursor c = context.getContentResolver().query(RelayProvider.CONTENT_URI, null, "phoneNumber=?", new String[] { String.valueOf(number) }, null);
                if (c != null && c.moveToFirst()) {
                	Relay relay = new Relay(c);
                	c.close();
                   	
                	// parse() runs once here, before any of the parser's getters below are read.
                	SmsParser parser = new SmsParser(context, relay, message);
                   	parser.parse();
                   	
                   	try {
	                   	// index walks the parser's analog value array separately from i, and
	                   	// advances only on analog characters. For an input string of digital,
	                   	// analog, digital, analog, rows 2 and 4 get analog values [0] and [1].
	                   	int index = 0;
	                	String smsInput = parser.getInput();
	                	for (int i = 0; i < smsInput.length(); i++) {
	    					char c1 = smsInput.charAt(i);
	    					ContentValues cv = new ContentValues();
	    					// The character's digit becomes the stored value, and character i maps
	    					// to the row whose indx is i+1, so indx is 1-based.
	    					if (c1 == Config.DIGITAL_OFF || c1 == Config.DIGITAL_ON) {
	    						float value = Float.parseFloat(String.valueOf(c1));
	    						cv.put("value", value);
	    						context.getContentResolver().update(InputProvider.CONTENT_URI, cv, 
	    								"relayId = " + relay.getId() + " AND indx = " + (i+1), null);
	    					}
	    					if (parser.hasAnalogValues() && (c1 == Config.ANALOG_1 || c1 == Config.ANALOG_2)) {
	    						try {
	                        		// A missing or unparsable analog value is swallowed here.
	                        		// index still advances, so later analog characters stay paired
	                        		// with their own array slots.
	                        		cv.put("value", Float.valueOf(parser.getAnalogValues()[index]));
	    					    } catch (Exception e) {}
	    						index++;
	    						context.getContentResolver().update(InputProvider.CONTENT_URI, cv, 
	    								"relayId = " + relay.getId() + " AND indx = " + (i+1), null);
	    					}
	    				}
                   	} catch (Exception e) {
                   		e.printStackTrace();
                   	}
                	
                	try {
	    				String smsOutput = parser.getOutput();
	                	// Outputs use the same position-to-indx mapping as inputs, but only
	                	// digital states are written, and they are stored as integers.
	                	for (int i = 0; i < smsOutput.length(); i++) {
	    					char c1 = smsOutput.charAt(i);
	    					if (c1 == Config.DIGITAL_OFF || c1 == Config.DIGITAL_ON) {
	    						int value = Integer.parseInt(String.valueOf(c1));
	    						ContentValues cv = new ContentValues();
	    						cv.put("value", value);
	    						context.getContentResolver().update(OutputProvider.CONTENT_URI, cv, 
	    								"relayId = " + relay.getId() + " AND indx = " + (i+1), null);
	    					}
	    				}
                	} catch (Exception e) {
                   		e.printStackTrace();
                   	}
                	
                	try {
						Input input = parser.getInputUpdate();
						if (input != null) {
							// Only analog inputs are written back by their own id. Any input
							// update still adds an alarm, flagged with the inverse of
							// isConfirmation().
							if (input instanceof InputAnalog)  {
								context.getContentResolver().update(
										ContentUris.withAppendedId(InputProvider.CONTENT_URI, input.getId()),
										input.toContentValues(), null, null);
							}
							
	                		long date = parser.getDate().getTime();
	                		Alarm alarm = new Alarm(relay, message, date, !input.isConfirmation());
	                		context.getContentResolver().insert(AlarmProvider.CONTENT_URI, alarm.toContentValues());
						}
                	} catch (Exception e) {
                   		e.printStackTrace();
                   	}
                	
                	try {
						// Power-fail, power-up and periodic reports are always logged as alarms
						// with the flag set to true.
						if (parser.isPowerFailMessage() || parser.isPowerUpMessage() || parser.isPeriodicMessage()) {
	                		long date = parser.getDate().getTime();
	                		Alarm alarm = new Alarm(relay, message, date, true);
	                		context.getContentResolver().insert(AlarmProvider.CONTENT_URI, alarm.toContentValues());
						}
                	} catch (Exception e) {
                   		e.printStackTrace();
                   	}
                	
                	try {
                		// The relay's timeUpdated comes from the date parsed from the message, not
                		// from the time of receipt.
                		long date = parser.getDate().getTime();
                		ContentValues cv = new ContentValues();
                		cv.put("timeUpdated", date);
                		context.getContentResolver().update(
        						ContentUris.withAppendedId(RelayProvider.CONTENT_URI, relay.getId()), cv, null, null);
                	} catch (Exception e) {
                  		e.printStackTrace();
                  	}

                	// Stops lower-priority receivers of the ordered SMS broadcast from getting
                	// this message, but only when it came from a known relay.
                	abortBroadcast();
                } else {
                	try {
                		// c may be null here, and the resulting exception is ignored; the
                		// broadcast then goes on to other receivers.
                		c.close();
                	} catch (Exception e) {}
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
