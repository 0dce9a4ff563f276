package com.altatix.client.response

/** A root of the project's schema data; only the number of roots is measured. */
class DatabaseRoot
