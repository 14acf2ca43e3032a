/*
 * Static helper that empties the shared AbstractChannel.allChannels collection.
 */
package org.jboss.netty.channel;

public class AbstractChannelClear 
{
   private AbstractChannelClear(){};
   
   public static void clear()
   {
       AbstractChannel.allChannels.clear();
   }
}
