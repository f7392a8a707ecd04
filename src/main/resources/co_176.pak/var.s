7 s,0
7 op,0
7 ch,0
7 g,0
7 gm,0
