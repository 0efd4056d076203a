/*
 * Synthesizes a word of back-to-back sine tones, one per character of a string, into a 16-bit
 * little-endian mono PCM buffer at 8000 Hz, and plays it once. genWord resets the write positions,
 * resizes the buffers through setBuffer, and calls genTone for each character to fill sample. It
 * then converts sample into generatedSnd. playSound must follow genWord, and stopSound must follow
 * playSound, because stopSound releases the track that playSound creates.
 */
package com.dormemex.sleepmaskprogrammer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Hashtable;

public class GenerateSound {

    /**
     * Frequencies in Hz looked up by single-character string; a character absent from the table
     * yields null, and unboxing that into genTone's double parameter throws NullPointerException.
     */
    private static final Hashtable<String, Double> TONES = new Hashtable<String, Double>() {
        {
            put("A", 520.0);
            put("1", 590.0);
            put("2", 700.0);
            put("3", 780.0);
            put("4", 930.0);
            put("5", 990.0);
            put("6", 1070.0);
            put("7", 1150.0);
            put("8", 1280.0);
            put("9", 1450.0);
            put("0", 1630.0);
            put("L", 1865.0);

            put("X", 20.0);

            put("T", 400.0);

        }
    };

    private int duration = 50;
    private int sampleRate = 8000;
    private int wordLength = 39;
    /**
     * Default sizes: 50 ms * 8000 / 1000 = 400 samples per tone, 400 * 39 = 15600 samples per
     * word, 31200 bytes of sound.
     */
    private int numberOfSamplesPerTone = duration * sampleRate / 1000;
    private int numberOfSamplesPerWord = numberOfSamplesPerTone * wordLength;
    private int soundBufferSize = numberOfSamplesPerWord * 2; // 16 bit = 2 bytes
    private double[] sample = new double[numberOfSamplesPerWord];
    private byte[] generatedSnd = new byte[soundBufferSize];
    AudioTrack audioTrack;
    private int idx =0;
    private int k = 0;



    /**
     * Recomputes every size from the new duration and word length and allocates fresh arrays;
     * integer division truncates, e.g. 55 ms gives 440 samples but 1 ms at 8000 Hz gives 8.
     */
    void setBuffer(int temp_duration, int temp_wordLength){
        duration = temp_duration;
        wordLength = temp_wordLength;
        numberOfSamplesPerTone = duration * sampleRate / 1000;
        numberOfSamplesPerWord = numberOfSamplesPerTone * wordLength;
        soundBufferSize = numberOfSamplesPerWord * 2; // 16 bit = 2 bytes
        sample = new double[numberOfSamplesPerWord];
        generatedSnd = new byte[soundBufferSize];

    }

    /**
     * temp_word must have at least temp_wordLength characters, otherwise charAt throws
     * StringIndexOutOfBoundsException.
     */
    void genWord(int temp_duration, int temp_wordLength, String temp_word, int toneShift) {
        idx = 0;
        k = 0;
        setBuffer(temp_duration, temp_wordLength);
        for (int z = 0; z < wordLength; z++) {
            char c = temp_word.charAt(z);
            String j = Character.toString(c);
            genTone(TONES.get(j), toneShift);
        }
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short)(dVal * 32767);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte)(val & 0x00ff);
            // sin stays within -1..1, so the short fits and 1.0 maps to 32767; the high byte
            // follows the low one.
            generatedSnd[idx++] = (byte)((val & 0xff00) >>> 8);

        }
    }

    void genTone(double frequency, int toneShift) {
        // fill out the array
        frequency = frequency + (toneShift-10) * 10;
        for (int i = 0; i < numberOfSamplesPerTone; i++){
            // i restarts at zero for each tone so every tone begins at phase zero, while k
            // continues across tones; sampleRate / frequency is the number of samples per cycle.
            sample[k] = Math.sin(2 * Math.PI * i / (sampleRate / frequency));
            // k stops at the last index, so it never runs past the array.
            if (k < numberOfSamplesPerWord-1) {
                k++;
            }
        }
    }

    void playSound(){
        // MODE_STATIC with a buffer exactly the word's size means the whole word is written once
        // before play starts.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                soundBufferSize,
                AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, soundBufferSize);
        audioTrack.play();
    }


    void stopSound(){
        audioTrack.release();
    }


}
