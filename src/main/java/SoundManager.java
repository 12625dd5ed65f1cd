import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static sound table filled by allocate() and add(); every public method is synchronized on the
 * class, so all state changes are serialized.
 */
final class SoundManager {

   private static boolean enabled = true;              // флаг вкл/выкл
   private static Player[] players;                    // все плееры
   private static int current = -1;                    // текующий трек
   private static int count = 0;                       // сколько звуков уже добавлено
   private static String[] names;                      // название файлов для каждого плеера
   private static int[] types;                         // тип файла для плеера mid, wav, mp3..
   private static int[] loops;                         // сколько раз повторять
   private static byte[][] data;

   /**
    * Must run before add(). It closes the players built earlier, replaces every array and starts
    * adding at the first slot again.
    */
   public static final synchronized void allocate ( int n ) {
      if ( players != null ) for ( int i=0; i< players.length; i++ ) if ( players[i] != null ) players[i].close();
      count = 0;
      players = new Player[ n ];
      names = new String[ n ];
      types = new int[ n ];
      loops = new int[ n ];
      data = new byte[ n ][];
      // Each slot starts as an empty array rather than null.
      for ( int i=0; i< data.length; i++ ) data[i] = new byte[0];
   }

   /**
    * Needs allocate() first and at most n calls, or the next slot index runs past the arrays. The
    * sound is always loaded from name + ".mid" and stored as type 0.
    */
   public static final synchronized void add ( String name, int type, int loopCount ) {
      name += ".mid";
      names[ count ] = name;
      types[ count ] = 0;
      loops[ count ] = loopCount;
      data[ count ] = Resources.readBytes( name );
      players[ count ] = createPlayer( count, 0, loopCount );
      // The bytes are dropped once the player is built. A player for this slot cannot be rebuilt
      // without reading the resource again.
      data[ count ] = null;
      count++;
   }

   /**
    * Returns null for an unknown type or if creating or preparing the player throws. The stream is
    * closed either way.
    */
   private static synchronized Player createPlayer ( int playerIndex, int type, int loopCount ) {
      Player player = null;
      InputStream is = new ByteArrayInputStream( data[playerIndex] );
      try {
         if ( type == 0 || type == 1 ) player = Manager.createPlayer( is, "audio/midi" );
         else if ( type == 10 ) player = Manager.createPlayer( is, "audio/mp3" );
         else if ( type == 4 ) player = Manager.createPlayer( is, "audio/amr" );
         else if ( type == 3 ) player = Manager.createPlayer( is, "audio/x-wav" );
         else if ( type == 2 ) player = Manager.createPlayer( is, "audio/sp-midi" );
         if ( player != null ) {
            // если проигрователь удачно создался ставим количество циклов воспроизведения
            player.realize();
            // MMAPI rejects a loop count of 0, and that ends in null through the catch. -1 loops
            // forever.
            player.setLoopCount( loopCount );
            // Prefetching here makes start() in play() cheaper.
            player.prefetch();
         }
      } catch ( Exception e ) {
         if ( player != null ) player.close();
         player = null;
      }
      // закрахем поток байтов
      try {
         is.close();
      } catch ( Exception e ) {}
      return player;
   }

   public static synchronized void restart () {
      play( current );
   }

   public static synchronized void play ( int index ) {

      // если запрашиваемый тип звука вне массива или звук запрещен выходим
      if ( data == null || index < 0 || index >= data.length || !enabled ) return;

      // если играет тот же самый звук в данный момент выходим
      if ( players != null && ( index != current || players[index] == null || players[index].getState() != Player.STARTED ) ) {

         // A slot whose player failed to build stays silent, and the track that is playing keeps
         // playing.
         if ( players[index] == null ) return;
         // Rewinds the outgoing track. A track paused by setEnabled(false) is not STARTED, so
         // stop leaves it alone, and replaying it resumes where it stopped.
         stop( true );

         // начинаем проигрывать
         current = index;

         // current is set before start(), so restart() retries the same index even if start()
         // fails.
         try {
            players[current].start();
         } catch ( Exception e ) {}
      }
   }

   /**
    * Acts only on the current player and only while it is STARTED. reset = false pauses it in
    * place.
    */
   public static synchronized void stop ( boolean reset ) {
      if ( players == null ||
            players.length == 0 ||
            current < 0 ||
            current >= players.length ||
            players[current] == null ||
            players[current].getState() != Player.STARTED ) return;
      try {
         players[current].stop();
         if ( reset ) players[current].setMediaTime( 0 );
      } catch ( Exception e ) {
      }
   }

   // вкл выкл звука
   public static synchronized void setEnabled ( boolean b ) {
      if ( b == enabled ) return;
      enabled = b;
      // Turning sound back on does not resume anything; the caller has to call restart().
      if ( !enabled ) stop( false );
   }

   public static synchronized boolean isEnabled () {
      return enabled;
   }
}
