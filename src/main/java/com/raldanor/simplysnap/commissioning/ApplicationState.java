package com.raldanor.simplysnap.commissioning;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApplicationState extends Application
{
	// Persistant storage filenames
	private static final String APP_DATA_FILENAME = "data.txt";
	/**
	 * This file holds the partial key derived from the access code, not the code itself.
	 */
	private static final String APP_PARTIAL_KEY_FILENAME = "pk.txt";
	
	// Used for debug
	private final static String TAG = ApplicationState.class.getSimpleName();

	// Contains the key used by the mapping view to access MapBox based maps
	private String mMapboxAccessToken = "";

	// Contains the latest detected latitude and longitude
	public double mLatestLatitude;
	/**
	 * Both stay 0 until a GPS fix arrives, so 0, 0 also means "no position yet".
	 */
	public double mLatestLongitude;
	
	// Holds the data that we've collected on all of the sites
	public DataManager mDataManager;

	// Current site data being viewed in the Site Activity
	public SiteData mCurrentSiteData;
	
	// Current light data being viewed in the Lght Activity
	public LightData mCurrentLightData;
	
	// Position of the current site in the site summary list view in the MainActivity.
	// May be -1 if no site is selected.
	public int mCurrentSitePosition;
	
	// Maximum zoom level for light placement map view
	public float mCurrentMaxZoomLevel;

	// Current zoom level for light placement map view
	public float mCurrentMapZoomLevel;
	//------------------------------------------------------------------------------
	/**
	* Called by the application to do initializations.
	*
	* @return none
	*/
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get the application version code and name
		String version = "unknown";
		try
		{
			PackageManager m = getPackageManager();
			// versionName can be null, so the fallback below keeps the log line readable.
			version = m.getPackageInfo(getPackageName(), 1).versionName;
			if (version == null)
			{
				version = "unknown";
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		// Log application started
		Logger.logEvent(ApplicationState.this, TAG, "Application started.  Version: " + version + ".");
				
		// Set up the location detection
		setupLocationDetection();
		
		mCurrentSiteData = null;
		mCurrentLightData = null;
		// -1 means no site is selected.
		mCurrentSitePosition = -1;
		
		// Set the max zoom level for the map view
		mCurrentMaxZoomLevel = 22;
		
		// Set the default zoom level for the map view
		mCurrentMapZoomLevel = 19;
		
		// Instantiate the data manager
		mDataManager = new DataManager();
		
		// Attempt to restore the data
		try
			{
			// On first run there is no data file, and the new DataManager is kept as constructed.
			FileInputStream inputStream = openFileInput(APP_DATA_FILENAME);
			mDataManager.loadFromAppStorage(inputStream);
			}
		catch (FileNotFoundException e) {}
		
		// Load the MapBox key
		loadMapboxKey();
		}
	
	//------------------------------------------------------------------------------
	/**
	 * Saves the site data to the application's internal storage.  Returns true
	 * if the data was written successfully.
	 * 
	 * @return true if the site data was written successfully
	 */
	public boolean storeState()
		{
		// Only a missing or unopenable file reports false. True means writeToAppStorage returned.
		try
			{
			// Store the data
			FileOutputStream outputStream = openFileOutput(APP_DATA_FILENAME, Context.MODE_PRIVATE);
			mDataManager.writeToAppStorage(outputStream);			
			return true;
			}
		catch (FileNotFoundException e)
			{
			return false;
			}
			
		}

	public void dumpState(FileOutputStream outputStream)
	{
		mDataManager.writeToAppStorage(outputStream);
	}

	//------------------------------------------------------------------------------
	/**
	 * Sets up location detection.  Used to get an initial position fix.
	 * 
	 * @return none
	 */
	private void setupLocationDetection()
	{
		// Acquire a reference to the system's Location Manager
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		LocationListener locationListener = new MyLocationListener();

		// Register the listener with the Location Manager to receive location updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, locationListener);

		// Save a location to the store if there is one available
		Location netLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// This is null when the provider has no cached fix.
		if (netLocation != null)
			{
			mLatestLatitude = netLocation.getLatitude();
			mLatestLongitude = netLocation.getLongitude();
			}

	}

	//------------------------------------------------------------------------------
	/**
	 * Called to get the MapBox access token.  This changes each time the
	 * user changes the MapBox access code
	 * 
	 * @return the access token (empty if no access code has been applied)
	 */
	public String getMapAccessToken()
		{
		// This stays "" until a partial key file has been loaded.
		return mMapboxAccessToken;
		}
	
	//------------------------------------------------------------------------------
	/**
	 * Converts the user specified access code to the MapBox access token.
	 * 
	 * @param accessCode the access code specified by the user
	 * @return the access token
	 */
	public String convertAccessCodeToToken(String accessCode)
		{
		// Derive the partial key from the raw access code
		String pk = computePartialKeyFromAccessCode(accessCode);
		
		// Derive the token from the partial key
		 return computeTokenFromPartialKey(pk);
		}
	
	//------------------------------------------------------------------------------
	/**
	 * Converts the partial key to a map access token
	 * 
	 * @param partialKey the partial key derived from the access code
	 * @return the access token
	 */
	private String computeTokenFromPartialKey(String partialKey)
		{
		// The 29 'A' characters have the 6-bit value 0, so XOR leaves the first 29 characters of
		// the built-in key unchanged. The 42-character partial key changes positions 29 to 70.
		String mask = new String();
		
		// Generate a string of 'A'
		for (int i = 0; i < 29; i++)
			{
			mask = mask + "A";
			}
	
		// Append the partial key to the mask
		mask = mask + partialKey;
		
		// Return the mask xored with the base64 key
		return base64Xor(mask, this.getString(R.string.mapbox_key));
		}

	//------------------------------------------------------------------------------
	/**
	 * Apply the access code by converting it to a partial key and storing it in 
	 * persistant storage.  This is called each time the user provides an access 
	 * code for MapBox based mapping.
	 * 
	 * @param accessCode the access code specified by the user
	 * @return none
	 */
	public void applyAccessCode(String accessCode)
		{
		// Derive the partial key from the raw access code
		String pk = computePartialKeyFromAccessCode(accessCode);
		
		// Save the partial key
		try
			{
			// Store the data
			FileOutputStream outputStream = openFileOutput(APP_PARTIAL_KEY_FILENAME, Context.MODE_PRIVATE);
			// Only base64 characters are written, so each character becomes one byte, and
			// loadMapboxKey reads them back one byte per character.
			byte[] buffer = pk.getBytes();
			outputStream.write(buffer, 0, buffer.length);
			outputStream.close();			
			}
		catch (FileNotFoundException ex) {}
		catch (IOException e) {}
		
		// Load the MapBox key using the new partial key
		loadMapboxKey();
		}

	//------------------------------------------------------------------------------
	/**
	 * Load the MapBox access key.  This reads the partial key from persistant
	 * storage and xors it with the portion of the token that is embedded in the
	 * code.
	 * 
	 * @return true if the key was loaded
	 */
	public boolean loadMapboxKey()
		{
		String partialKey = new String();
		
		try
			{
			// Read the partial key from persistant storage
			FileInputStream inputStream = openFileInput(APP_PARTIAL_KEY_FILENAME);
			// 42 is the length of the partial key, from a 32-byte SHA-256 hash: 256 / 6 = 42
			// characters.
			byte[] buffer = new byte[42];
			// An empty file gives -1, so the loop is skipped and the partial key stays empty.
			int csize = inputStream.read(buffer, 0, 42);
			for (int i = 0; i < csize; i++)
				{
				char c = (char) buffer[i];
				partialKey = partialKey + c;
				}
			}
		
		catch (FileNotFoundException e)
			{
			return false;
			}
		catch (IOException e)
			{
			return false;
			}
			
		// This runs after every successful read, replacing any earlier token.
		mMapboxAccessToken = computeTokenFromPartialKey(partialKey);
		
		return true;
		}

	//------------------------------------------------------------------------------
	/**
	 * Converts the user specified access code to a partial key.
	 * 
	 * @param accessCode the access code specified by the user
	 * @return the partial key
	 */
	private String computePartialKeyFromAccessCode(String accessCode)
		{
		String base64 = new String("");
		// Compute the SHA-256 hash of the access code
		try
			{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
		    byte[] hash = md.digest(accessCode.getBytes());

		    // Compute the number of 6 bit characters that we need in the base64 string
		    int newchars = (hash.length * 8) / 6;
		   
		    // Convert the hash to base64
		    for (int i = 0; i < newchars; i++)
		    	{
		    	byte newchar = 0;
		    	
		    	// Generate the next Base64 character
		    	for (int b = 0; b < 6; b++)
		    		{
		    		// Get the next bit
		    		int bitnum = i * 6 + b;
		    		int bytenum = bitnum / 8;
		    		int bitOffset = bitnum % 8;
		    		// Bits are taken least significant first within each byte. Character 0 uses
		    		// bits 0 to 5 of hash[0]. Character 1 uses bits 6 and 7 of hash[0], then bits
		    		// 0 to 3 of hash[1].
		    		byte bitMask = (byte) (1 << bitOffset);
		    		// The shift makes the first bit read the most significant of the 6.
		    		newchar <<= 1;
		    		if ((hash[bytenum] & bitMask) != 0)
		    			{
		    			// Set the bit in the new character to be added on the right
		    			newchar = (byte) (newchar | 1);
		    			}
		    		}
		    	base64 += byteToBase64(newchar);
		    	}
		    }
		catch (NoSuchAlgorithmException e)
			{
			}
		
		// This returns "" if SHA-256 is unavailable.
		return base64;
		}
	
	//------------------------------------------------------------------------------
	/**
	 * Xors the two text strings on a 6 bit Base64 character basis and return the result
	 * in base64.
	 * 
	 * @param text the first string to be xored
	 * @param key the second string to be xored
	 * @return the xored string
	 */
	private String base64Xor(String text, String key)
		{
		// This is a 6-bit XOR: 'B' (1) with 'D' (3) gives 2, which is 'C'. The result always has
		// the length of the longer input.
		String result = new String("");
		char c1,c2;
		
		// Xor the data 6 bits at a time
		int numChars = Math.max(text.length(), key.length());
		for (int i = 0; i < numChars; i++)
			{
			// Get the next character, the strings need to be of equal length
			c1 = 'A';
			// A shorter input is padded with 'A', whose value of 0 leaves the other character
			// unchanged.
			if (text.length() > i)
				{
				c1 = text.charAt(i);
				}
			c2 = 'A';
			if (key.length() > i)
				{
				c2 = key.charAt(i);
				}
			byte b1 = charToBase64(c1);
			byte b2 = charToBase64(c2);
			byte xored = (byte) (b1 ^ b2);
			result += byteToBase64(xored);
			}

		return result;
		}
	
	//------------------------------------------------------------------------------
	/**
	 * Converts a 6 bit value contained in a byte to its base64 character.
	 * 
	 * @param byteVal the 6 bit value
	 * @return the base64 character
	 */
	private char byteToBase64(byte byteVal)
		{
		// Values outside 0 to 63 fall through as the raw character.
		char newchar = (char) byteVal;
		if (byteVal < 26)
			{
			newchar = (char) ((byte) byteVal + 'A');
			}
		else if (byteVal < 52)
			{
			newchar = (char) (byteVal + 'a' - 26);
			}
		else if (byteVal < 62)
			{
			newchar = (char) (byteVal + '0' - 52);				
			}
		else if (byteVal == 62)
			{
			// This alphabet uses '_' and '.' for 62 and 63, so it must match charToBase64 and the
			// stored key, not the standard base64 alphabet.
			newchar = '_';				
			}					
		else if (byteVal == 63)
			{
			newchar = '.';				
			}
		return newchar;
		}

	//------------------------------------------------------------------------------
	/**
	 * Converts the first eight bits of the character to a base64 character 
	 * value contained in the lower 6 bits of a byte.
	 * 
	 * @param newchar the base64 character
	 * @return the base64 character value
	 */
	private byte charToBase64(char newchar)
		{
		// Characters outside the alphabet keep their low 8 bits, which can exceed 63.
		byte bval = (byte) newchar;
		
		if (newchar >= 'A' && newchar <= 'Z')
			{
			bval = (byte) (newchar - 'A');
			}
		else if (newchar >= 'a' && newchar <= 'z')
			{
			bval = (byte) (newchar - 'a' + 26);
			}
		else if (newchar >= '0' && newchar <= '9')
			{
			bval = (byte) (newchar - '0' + 52);
			}
		else if (newchar == '_')
			{
			bval = (byte) 62;
			}
		else if (newchar == '.')
			{
			bval = (byte) 63;
			}
		
		return bval;
		}

	//------------------------------------------------------------------------------
	/**
	* This class listens for Location updates and saves 
	* the latitude and longitude when Location was last changed.
	* 
	*/
	private class MyLocationListener implements LocationListener 
		{
	    @Override
	    public void onLocationChanged(Location loc) 
	    	{
	    	// This overwrites the fields set from the last known location at startup.
	    	mLatestLatitude = loc.getLatitude();
	    	mLatestLongitude = loc.getLongitude();
	    	}

	    @Override
	    public void onProviderDisabled(String provider) 
	    	{
	    	}

	    @Override
	    public void onProviderEnabled(String provider) 
	    	{
	    	}

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) 
	    	{
	    	}
		}
	}
