// Stand-in for the Facebook SDK 4.x's LoginResult: a granted login (the code reads nothing from it).
package com.facebook.login;

public class LoginResult {
}
