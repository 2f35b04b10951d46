package com.js.placeholder
