i
