/*
 * Plain holder pairing a music URL string with an author string.
 */
package com.quamevio.dair.data;

public class MusicAlbumEntity {

    public String musicUrl;
    public String author;
}
