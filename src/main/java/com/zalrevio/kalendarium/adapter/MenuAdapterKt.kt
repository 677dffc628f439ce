package com.zalrevio.kalendarium.adapter
