/*
 * Declares an empty class with no fields or methods.
 */
package com.peldavio.entertain.utils;

public class SocialKitInteraction{
}
